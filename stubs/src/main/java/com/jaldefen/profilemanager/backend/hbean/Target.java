// Stand-in for the product's Target, which is not to be had (see README): the persistent form of
// a target (entity target, as TargetBean), with its password configuration.
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Target extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Pwdcfg pwdcfg;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Pwdcfg getPwdcfg() {
		return pwdcfg;
	}

	public void setPwdcfg(Pwdcfg pwdcfg) {
		this.pwdcfg = pwdcfg;
	}
}
