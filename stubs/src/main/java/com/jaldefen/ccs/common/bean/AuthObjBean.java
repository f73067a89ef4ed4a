// Stand-in for the product's AuthObjBean, which is not to be had (see README): an authorization
// object of an SAP system (entity "authobj"); riskCondition is that of its link to a risk
// entitlement (0 OR, 1 AND of its fields).
package com.jaldefen.ccs.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class AuthObjBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Long application_id;
	private String application_name;
	private Long riskCondition;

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

	public Long getRiskCondition() {
		return riskCondition;
	}

	public void setRiskCondition(Long riskCondition) {
		this.riskCondition = riskCondition;
	}
}
