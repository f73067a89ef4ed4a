// Stand-in for the product's Pwdcfgcnt hbean (see README): a named setting of an account
// configuration (entity pwdcfgcnt: pwdcfgid, name, value).
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Pwdcfgcnt extends BackendBean {

	private static final long serialVersionUID = 1L;

	private Pwdcfg pwdcfg;
	private String name;
	private String value;

	public Pwdcfg getPwdcfg() {
		return pwdcfg;
	}

	public void setPwdcfg(Pwdcfg pwdcfg) {
		this.pwdcfg = pwdcfg;
	}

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
