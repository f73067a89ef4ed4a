// Stand-in for the product's PropertyKeyBean, which is not to be had (see README): the key of a
// property, single-valued (multiple 0) or multi-valued (1) (entity propertykey).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class PropertyKeyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private Long entity;
	private String name;
	private Long multiple;

	public Long getEntity() {
		return entity;
	}

	public void setEntity(Long entity) {
		this.entity = entity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getMultiple() {
		return multiple;
	}

	public void setMultiple(Long multiple) {
		this.multiple = multiple;
	}
}
