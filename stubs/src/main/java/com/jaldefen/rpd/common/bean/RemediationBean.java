// Stand-in for the product's RemediationBean (see README): a remediation (entity remediation) that
// risks may list (entity riskremediation); description1 is its extended description.
package com.jaldefen.rpd.common.bean;

public class RemediationBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private String description;
	private String description1;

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

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(String description1) {
		this.description1 = description1;
	}
}
