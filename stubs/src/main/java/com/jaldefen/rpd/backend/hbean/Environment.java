// Stand-in for the product's Environment (see README): the persistent form of an rpd environment
// (entity environment, as EnvironmentBean).
package com.jaldefen.rpd.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Environment extends BackendBean {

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
