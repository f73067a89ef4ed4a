// Stand-in for the product's PwdCfgBean (see README): an account configuration (entity pwdcfg,
// as the hbean Pwdcfg); attr1, when set, closes its account attributes to the batch.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class PwdCfgBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String attr1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}
}
