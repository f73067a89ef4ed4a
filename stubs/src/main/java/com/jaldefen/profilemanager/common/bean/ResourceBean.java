// Stand-in for the product's ResourceBean, which is not to be had (see README): a resource of a
// family and type (entity resource); isinheritable tells, in a find of a user's resources,
// whether the user has it from the OU.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class ResourceBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long resourcefamily_id;
	private String resourcefamily_name;
	private Long resourcetype_id;
	private String resourcetype_name;
	private String attr1;
	private String attr2;
	private Long isinheritable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getResourcefamily_id() {
		return resourcefamily_id;
	}

	public void setResourcefamily_id(Long resourcefamily_id) {
		this.resourcefamily_id = resourcefamily_id;
	}

	public String getResourcefamily_name() {
		return resourcefamily_name;
	}

	public void setResourcefamily_name(String resourcefamily_name) {
		this.resourcefamily_name = resourcefamily_name;
	}

	public Long getResourcetype_id() {
		return resourcetype_id;
	}

	public void setResourcetype_id(Long resourcetype_id) {
		this.resourcetype_id = resourcetype_id;
	}

	public String getResourcetype_name() {
		return resourcetype_name;
	}

	public void setResourcetype_name(String resourcetype_name) {
		this.resourcetype_name = resourcetype_name;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}

	public Long getIsinheritable() {
		return isinheritable;
	}

	public void setIsinheritable(Long isinheritable) {
		this.isinheritable = isinheritable;
	}
}
