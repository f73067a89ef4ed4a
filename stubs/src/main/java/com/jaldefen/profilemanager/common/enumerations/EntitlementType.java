// Stand-in for the product's EntitlementType, which is not to be had (see README): the kinds of
// entitlement, by code; below 2 a permission type is needed, 1 and the negative codes are
// application accesses, and a business role has no application.
package com.jaldefen.profilemanager.common.enumerations;

public enum EntitlementType {
	PERMISSION(1L), ITROLE(2L), BUSINESS_ROLE(3L), GROUP(-1L), EXTERNAL_ROLE(-4L);

	private final Long code;

	EntitlementType(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}

	/** The type of that name (in any case), or null. */
	public static EntitlementType get(String name) {
		for (EntitlementType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	/** The type of that code, or null. */
	public static EntitlementType get(Long code) {
		for (EntitlementType t : values()) {
			if (t.code.equals(code)) {
				return t;
			}
		}
		return null;
	}
}
