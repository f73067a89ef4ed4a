// Stand-in for the product's DomainBean (see README): a domain (entity domain) of an environment,
// holding permissions (entity domainentitlement) and the activities of them (entity domaintask).
package com.jaldefen.rpd.common.bean;

public class DomainBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long environment_id;
	private String environment_name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getEnvironment_id() {
		return environment_id;
	}

	public void setEnvironment_id(Long environment_id) {
		this.environment_id = environment_id;
	}

	public String getEnvironment_name() {
		return environment_name;
	}

	public void setEnvironment_name(String environment_name) {
		this.environment_name = environment_name;
	}
}
