// Stand-in for the product's ApplicationBean, which is not to be had (see README): an application
// with its password configuration and its target (entity application).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class ApplicationBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Long enableSOD;
	private Long scopeVisibility;
	private Long syncDisable;
	private Long administrative;
	private Long pwdcfg_id;
	private String pwdcfg_name;
	private Long target_id;
	private String target_name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getEnableSOD() {
		return enableSOD;
	}

	public void setEnableSOD(Long enableSOD) {
		this.enableSOD = enableSOD;
	}

	public Long getScopeVisibility() {
		return scopeVisibility;
	}

	public void setScopeVisibility(Long scopeVisibility) {
		this.scopeVisibility = scopeVisibility;
	}

	public Long getSyncDisable() {
		return syncDisable;
	}

	public void setSyncDisable(Long syncDisable) {
		this.syncDisable = syncDisable;
	}

	public Long getAdministrative() {
		return administrative;
	}

	public void setAdministrative(Long administrative) {
		this.administrative = administrative;
	}

	public Long getPwdcfg_id() {
		return pwdcfg_id;
	}

	public void setPwdcfg_id(Long pwdcfg_id) {
		this.pwdcfg_id = pwdcfg_id;
	}

	public String getPwdcfg_name() {
		return pwdcfg_name;
	}

	public void setPwdcfg_name(String pwdcfg_name) {
		this.pwdcfg_name = pwdcfg_name;
	}

	public Long getTarget_id() {
		return target_id;
	}

	public void setTarget_id(Long target_id) {
		this.target_id = target_id;
	}

	public String getTarget_name() {
		return target_name;
	}

	public void setTarget_name(String target_name) {
		this.target_name = target_name;
	}
}
