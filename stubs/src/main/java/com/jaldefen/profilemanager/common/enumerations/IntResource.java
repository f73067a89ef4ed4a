// Stand-in for the product's IntResource (see README): the kinds of internal resource that a
// user's entitlement can authorise (code 2 stands for a plain resource in the callers).
package com.jaldefen.profilemanager.common.enumerations;

public enum IntResource {
	APPLICATION(1L), JOBROLE(3L), ORGUNIT(4L), RISK(5L);

	private final long code;

	IntResource(long code) {
		this.code = code;
	}

	public long getCode() {
		return code;
	}
}
