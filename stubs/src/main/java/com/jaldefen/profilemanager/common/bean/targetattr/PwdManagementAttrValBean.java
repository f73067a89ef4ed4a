// Stand-in for the product's PwdManagementAttrValBean (see README): the value of an account
// attribute on an account (entity pwdmanagementattrval).
package com.jaldefen.profilemanager.common.bean.targetattr;

import com.jaldefen.pm.web.bean.AbstractBean;

public class PwdManagementAttrValBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private Long pwdManagement_id;
	private Long pwdCfgAttrKey_id;
	private String value;

	public Long getPwdManagement_id() {
		return pwdManagement_id;
	}

	public void setPwdManagement_id(Long pwdManagement_id) {
		this.pwdManagement_id = pwdManagement_id;
	}

	public Long getPwdCfgAttrKey_id() {
		return pwdCfgAttrKey_id;
	}

	public void setPwdCfgAttrKey_id(Long pwdCfgAttrKey_id) {
		this.pwdCfgAttrKey_id = pwdCfgAttrKey_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
