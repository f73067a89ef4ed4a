// Stand-in for the product's LocalizationBean, which is not to be had (see README): a text to
// localize, by code within an application (entity "localization").
package com.jaldefen.localizationservice.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

public class LocalizationBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private IdeasApplications ideasApplication;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public IdeasApplications getIdeasApplication() {
		return ideasApplication;
	}

	public void setIdeasApplication(IdeasApplications ideasApplication) {
		this.ideasApplication = ideasApplication;
	}
}
