// Stand-in for the product's Entitlement, which is not to be had (see README): the persistent
// form of an entitlement (entity entitlement, as EntitlementBean), with its permission state.
package com.jaldefen.profilemanager.backend.hbean.entitlement;

import com.jaldefen.pm.entity.BackendBean;

public class Entitlement extends BackendBean {

	private static final long serialVersionUID = 1L;

	private Long state;

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}
}
