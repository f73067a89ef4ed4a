// Stand-in for the product's TargetBean, which is not to be had (see README): the target system
// of applications, with its password configuration (entity target).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class TargetBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private Long pwdcfg_id;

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

	public Long getPwdcfg_id() {
		return pwdcfg_id;
	}

	public void setPwdcfg_id(Long pwdcfg_id) {
		this.pwdcfg_id = pwdcfg_id;
	}
}
