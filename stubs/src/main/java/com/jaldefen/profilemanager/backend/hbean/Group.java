// Stand-in for the product's Group hbean (see README): the same rows as GroupBean, with the parent
// OrgUnit (column parentid).
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Group extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private Hierarchy hierarchy;
	private Group parent;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public Group getParent() {
		return parent;
	}

	public void setParent(Group parent) {
		this.parent = parent;
	}
}
