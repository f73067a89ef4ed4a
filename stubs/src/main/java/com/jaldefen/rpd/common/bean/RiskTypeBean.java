// Stand-in for the product's RiskTypeBean (see README): a type of risk (entity risktype) of an
// environment; the installation has SOD (1) and RISK (2).
package com.jaldefen.rpd.common.bean;

public class RiskTypeBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long environment_id;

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
}
