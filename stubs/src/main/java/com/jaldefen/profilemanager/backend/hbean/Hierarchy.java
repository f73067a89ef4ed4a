// Stand-in for the product's Hierarchy hbean (see README): the same rows as HierarchyBean.
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Hierarchy extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public Hierarchy() {
	}

	public Hierarchy(Long id) {
		setId(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
