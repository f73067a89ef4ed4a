// Stand-in for the product's environment settings (see README): read from the environment, or
// from the system property of the same name.
package com.jaldefen.toolkit.common.enums;

public enum IdeasEnvironments {
	IDEAS_HOME;

	public String getValue() {
		String value = System.getProperty(name());
		return value != null ? value : System.getenv(name());
	}
}
