// Stand-in for the product's HierarchyBean (see README): a hierarchy of OrgUnits (entity
// hierarchy, as the hbean Hierarchy).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class HierarchyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public HierarchyBean() {
	}

	public HierarchyBean(Long id) {
		setId(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
