// Stand-in for the product's EntitlementBean, which is not to be had (see README): an
// entitlement (permission, IT role, business role, external role...) of entity entitlement; the
// *_name columns repeat the name of the row an *_id refers to, so that lookups by name work. The
// @Table is inherited by the beans that extend it.
package com.jaldefen.profilemanager.common.bean.entitlement;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.Date;

@Table("entitlement")
public class EntitlementBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private String description;
	private Long type;
	private String value;
	private Long application_id;
	private String application_name;
	private Long functionalityType_id;
	private String functionalityType_name;
	private Long entitlementFamily_id;
	private String entitlementFamily_name;
	private String entitlementFamily_description;
	private Long person_id;
	private String person_code;
	private String person_name;
	private String person_surname;
	private String person_email;
	private Long administrative;
	private Boolean fulFilled;
	private Integer published;
	private Long state;
	private Long scopeVisibility;
	private Long required;
	private String externalRef;
	private String attr4;
	private String businessName;
	private String businessPolicy;
	private String lastModUser;
	private Date lastModTime;
	private Integer modified;
	private Long employmentId;
	private String nameI18n;
	private String descriptionI18n;
	private Long accountId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getApplication_id() {
		return application_id;
	}

	public void setApplication_id(Long application_id) {
		this.application_id = application_id;
	}

	public String getApplication_name() {
		return application_name;
	}

	public void setApplication_name(String application_name) {
		this.application_name = application_name;
	}

	public Long getFunctionalityType_id() {
		return functionalityType_id;
	}

	public void setFunctionalityType_id(Long functionalityType_id) {
		this.functionalityType_id = functionalityType_id;
	}

	public String getFunctionalityType_name() {
		return functionalityType_name;
	}

	public void setFunctionalityType_name(String functionalityType_name) {
		this.functionalityType_name = functionalityType_name;
	}

	public Long getEntitlementFamily_id() {
		return entitlementFamily_id;
	}

	public void setEntitlementFamily_id(Long entitlementFamily_id) {
		this.entitlementFamily_id = entitlementFamily_id;
	}

	public String getEntitlementFamily_name() {
		return entitlementFamily_name;
	}

	public void setEntitlementFamily_name(String entitlementFamily_name) {
		this.entitlementFamily_name = entitlementFamily_name;
	}

	public String getEntitlementFamily_description() {
		return entitlementFamily_description;
	}

	public void setEntitlementFamily_description(String entitlementFamily_description) {
		this.entitlementFamily_description = entitlementFamily_description;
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

	public String getPerson_name() {
		return person_name;
	}

	public void setPerson_name(String person_name) {
		this.person_name = person_name;
	}

	public String getPerson_surname() {
		return person_surname;
	}

	public void setPerson_surname(String person_surname) {
		this.person_surname = person_surname;
	}

	public String getPerson_email() {
		return person_email;
	}

	public void setPerson_email(String person_email) {
		this.person_email = person_email;
	}

	public Long getAdministrative() {
		return administrative;
	}

	public void setAdministrative(Long administrative) {
		this.administrative = administrative;
	}

	public Boolean isFulFilled() {
		return fulFilled;
	}

	public void setFulFilled(Boolean fulFilled) {
		this.fulFilled = fulFilled;
	}

	public Integer getPublished() {
		return published;
	}

	public void setPublished(Integer published) {
		this.published = published;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public Long getScopeVisibility() {
		return scopeVisibility;
	}

	public void setScopeVisibility(Long scopeVisibility) {
		this.scopeVisibility = scopeVisibility;
	}

	public Long getRequired() {
		return required;
	}

	public void setRequired(Long required) {
		this.required = required;
	}

	public String getExternalRef() {
		return externalRef;
	}

	public void setExternalRef(String externalRef) {
		this.externalRef = externalRef;
	}

	public String getAttr4() {
		return attr4;
	}

	public void setAttr4(String attr4) {
		this.attr4 = attr4;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getBusinessPolicy() {
		return businessPolicy;
	}

	public void setBusinessPolicy(String businessPolicy) {
		this.businessPolicy = businessPolicy;
	}

	public String getLastModUser() {
		return lastModUser;
	}

	public void setLastModUser(String lastModUser) {
		this.lastModUser = lastModUser;
	}

	public Date getLastModTime() {
		return lastModTime;
	}

	public void setLastModTime(Date lastModTime) {
		this.lastModTime = lastModTime;
	}

	public Integer getModified() {
		return modified;
	}

	public void setModified(Integer modified) {
		this.modified = modified;
	}

	public Long getEmploymentId() {
		return employmentId;
	}

	public void setEmploymentId(Long employmentId) {
		this.employmentId = employmentId;
	}

	public String getNameI18n() {
		return nameI18n;
	}

	public void setNameI18n(String nameI18n) {
		this.nameI18n = nameI18n;
	}

	public String getDescriptionI18n() {
		return descriptionI18n;
	}

	public void setDescriptionI18n(String descriptionI18n) {
		this.descriptionI18n = descriptionI18n;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
}
