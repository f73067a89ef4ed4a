// Stand-in for the product's PwdCfgAttrKeyBean (see README): an account attribute of an account
// configuration (entity pwdcfgattrkey).
package com.jaldefen.profilemanager.common.bean.targetattr;

import com.jaldefen.pm.web.bean.AbstractBean;

public class PwdCfgAttrKeyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long pwdCfg_id;
	private Long visible;
	private Long uiRendering;
	private Long localization;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getPwdCfg_id() {
		return pwdCfg_id;
	}

	public void setPwdCfg_id(Long pwdCfg_id) {
		this.pwdCfg_id = pwdCfg_id;
	}

	public Long getVisible() {
		return visible;
	}

	public void setVisible(Long visible) {
		this.visible = visible;
	}

	public Long getUiRendering() {
		return uiRendering;
	}

	public void setUiRendering(Long uiRendering) {
		this.uiRendering = uiRendering;
	}

	public Long getLocalization() {
		return localization;
	}

	public void setLocalization(Long localization) {
		this.localization = localization;
	}
}
