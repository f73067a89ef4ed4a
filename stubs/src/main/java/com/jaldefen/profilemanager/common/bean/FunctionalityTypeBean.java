// Stand-in for the product's FunctionalityTypeBean, which is not to be had (see README): a
// permission type of an application (entity functionalitytype).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class FunctionalityTypeBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long application_id;
	private String application_name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getApplication_id() {
		return application_id;
	}

	public void setApplication_id(Long application_id) {
		this.application_id = application_id;
	}

	public String getApplication_name() {
		return application_name;
	}

	public void setApplication_name(String application_name) {
		this.application_name = application_name;
	}
}
