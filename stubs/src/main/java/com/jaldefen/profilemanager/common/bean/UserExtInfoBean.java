// Stand-in for the product's UserExtInfoBean (see README): an extended attribute of a user
// (entity userextinfo, with the user's id in column personid).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class UserExtInfoBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
