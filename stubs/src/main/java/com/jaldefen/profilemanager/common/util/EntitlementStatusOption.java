// Stand-in for the product's EntitlementStatusOption (see README): how an entitlement is given to
// an OrgUnit; a default one is also given to the users later inserted in it.
package com.jaldefen.profilemanager.common.util;

public class EntitlementStatusOption {

	private boolean defaultOption;

	public boolean isDefaultOption() {
		return defaultOption;
	}

	public void setDefaultOption(boolean defaultOption) {
		this.defaultOption = defaultOption;
	}
}
