// Stand-in for the product's ResourceFamilyBean, which is not to be had (see README): a family
// of resources (entity resourcefamily).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class ResourceFamilyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
