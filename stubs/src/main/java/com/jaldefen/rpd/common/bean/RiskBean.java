// Stand-in for the product's RiskBean (see README): a risk (entity risk) of an environment, of a
// risk type, with its level (0 low, 1 medium, 2 high).
package com.jaldefen.rpd.common.bean;

public class RiskBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Long environment_id;
	private String environment_name;
	private Long riskType_id;
	private String riskType_environment;
	private Long riskLevel;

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

	public Long getRiskType_id() {
		return riskType_id;
	}

	public void setRiskType_id(Long riskType_id) {
		this.riskType_id = riskType_id;
	}

	public String getRiskType_environment() {
		return riskType_environment;
	}

	public void setRiskType_environment(String riskType_environment) {
		this.riskType_environment = riskType_environment;
	}

	public Long getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(Long riskLevel) {
		this.riskLevel = riskLevel;
	}
}
