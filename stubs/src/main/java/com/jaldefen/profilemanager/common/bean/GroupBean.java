// Stand-in for the product's GroupBean (see README): an OrgUnit of a hierarchy (entity group, as
// the hbean Group; its parent is in column parentid).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class GroupBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String description;
	private Long hierarchy_id;
	private String hierarchy_name;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getHierarchy_id() {
		return hierarchy_id;
	}

	public void setHierarchy_id(Long hierarchy_id) {
		this.hierarchy_id = hierarchy_id;
	}

	public String getHierarchy_name() {
		return hierarchy_name;
	}

	public void setHierarchy_name(String hierarchy_name) {
		this.hierarchy_name = hierarchy_name;
	}
}
