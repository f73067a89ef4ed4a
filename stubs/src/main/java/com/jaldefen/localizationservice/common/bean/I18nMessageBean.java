// Stand-in for the product's I18nMessageBean, which is not to be had (see README): the message of
// a localization in one language and country (entity "i18nmessage"; an empty country is the
// whole language).
package com.jaldefen.localizationservice.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class I18nMessageBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private Long localization_id;
	private String localization_code;
	private String language_code;
	private String language_country;
	private String message;

	public Long getLocalization_id() {
		return localization_id;
	}

	public void setLocalization_id(Long localization_id) {
		this.localization_id = localization_id;
	}

	public String getLocalization_code() {
		return localization_code;
	}

	public void setLocalization_code(String localization_code) {
		this.localization_code = localization_code;
	}

	public String getLanguage_code() {
		return language_code;
	}

	public void setLanguage_code(String language_code) {
		this.language_code = language_code;
	}

	public String getLanguage_country() {
		return language_country;
	}

	public void setLanguage_country(String language_country) {
		this.language_country = language_country;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
