// Stand-in for the product's PermissionStatus, which is not to be had (see README): the state
// of a permission, stored in the entitlement's state column.
package com.jaldefen.profilemanager.common.enumerations;

public enum PermissionStatus {
	LINKED(1L);

	private final Long code;

	PermissionStatus(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}
}
