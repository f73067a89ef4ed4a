// Stand-in for the product's RightsLookupBean, which is not to be had (see README): one allowed
// value of a right's lookup, named by content (entity rightslookup).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class RightsLookupBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String content;
	private String value;
	private String internalValue;
	private String description;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getInternalValue() {
		return internalValue;
	}

	public void setInternalValue(String internalValue) {
		this.internalValue = internalValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
