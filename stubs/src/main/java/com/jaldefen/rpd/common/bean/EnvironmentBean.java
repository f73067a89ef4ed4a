// Stand-in for the product's EnvironmentBean (see README): an rpd environment (entity
// environment, as the Environment hbean); working is 1 for the environment used when none is named.
package com.jaldefen.rpd.common.bean;

public class EnvironmentBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long working;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getWorking() {
		return working;
	}

	public void setWorking(Long working) {
		this.working = working;
	}
}
