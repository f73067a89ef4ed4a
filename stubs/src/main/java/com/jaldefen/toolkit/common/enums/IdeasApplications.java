// Stand-in for the product's application names, which are not to be had (see README).
package com.jaldefen.toolkit.common.enums;

public enum IdeasApplications {
	ACCESSGOVERNANCECORE, JOB, ACCESSCERTIFIER, ACCESSRISKCONTROLS, ACCESSRISKCONTROLS4SAP;

	public String getName() {
		return name();
	}

	/** The application of that name, ignoring case; null when there is none. */
	public static IdeasApplications get(String name) {
		for (IdeasApplications a : values()) {
			if (a.name().equalsIgnoreCase(name)) {
				return a;
			}
		}
		return null;
	}
}
