// Stand-in for the product's AccountBean (see README): an account of a user in an account
// configuration (entity pwdmanagement, as the hbean Pwdmanagement).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.Date;

@Table("pwdmanagement")
public class AccountBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String surname;
	private String displayName;
	private String password;
	private String email;
	private String dn;
	private Date expire;
	private Date lastlogin;
	private Date lastWrongLogin;
	private Date lastChangePwd;
	private Long numberLoginError;
	private Long isDefault;
	private Long accountType_id;
	private Long person_id;
	private String person_code;
	private Long pwdcfg_id;
	private String pwdcfg_name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Date getExpire() {
		return expire;
	}

	public void setExpire(Date expire) {
		this.expire = expire;
	}

	public Date getLastlogin() {
		return lastlogin;
	}

	public void setLastlogin(Date lastlogin) {
		this.lastlogin = lastlogin;
	}

	public Date getLastWrongLogin() {
		return lastWrongLogin;
	}

	public void setLastWrongLogin(Date lastWrongLogin) {
		this.lastWrongLogin = lastWrongLogin;
	}

	public Date getLastChangePwd() {
		return lastChangePwd;
	}

	public void setLastChangePwd(Date lastChangePwd) {
		this.lastChangePwd = lastChangePwd;
	}

	public Long getNumberLoginError() {
		return numberLoginError;
	}

	public void setNumberLoginError(Long numberLoginError) {
		this.numberLoginError = numberLoginError;
	}

	public Long getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Long isDefault) {
		this.isDefault = isDefault;
	}

	public Long getAccountType_id() {
		return accountType_id;
	}

	public void setAccountType_id(Long accountType_id) {
		this.accountType_id = accountType_id;
	}

	public Long getPerson_id() {
		return person_id;
	}

	public void setPerson_id(Long person_id) {
		this.person_id = person_id;
	}

	public String getPerson_code() {
		return person_code;
	}

	public void setPerson_code(String person_code) {
		this.person_code = person_code;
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
}
