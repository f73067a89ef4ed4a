// Stand-in for the product's ResourceTypeBean, which is not to be had (see README): a type of
// resources within a family (entity resourcetype).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class ResourceTypeBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long resourcefamily_id;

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
}
