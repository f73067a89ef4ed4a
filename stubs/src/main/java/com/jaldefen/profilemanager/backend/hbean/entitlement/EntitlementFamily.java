// Stand-in for the product's EntitlementFamily, which is not to be had (see README): a family
// of entitlements (entity entitlementfamily).
package com.jaldefen.profilemanager.backend.hbean.entitlement;

import com.jaldefen.pm.entity.BackendBean;

public class EntitlementFamily extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
