// Stand-in for the product's Pwdcfg hbean (see README): the same rows as PwdCfgBean.
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Pwdcfg extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public Pwdcfg() {
	}

	public Pwdcfg(Long id) {
		setId(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
