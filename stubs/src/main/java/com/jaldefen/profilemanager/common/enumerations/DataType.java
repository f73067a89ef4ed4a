// Stand-in for the product's DataType, which is not to be had (see README): how an account
// attribute is rendered, by name.
package com.jaldefen.profilemanager.common.enumerations;

public enum DataType {
	STRING(1L), NUMBER(2L), DATE(3L), BOOLEAN(4L);

	private final Long value;

	DataType(Long value) {
		this.value = value;
	}

	public Long getValue() {
		return value;
	}

	/** The data type of that name (in any case), or null. */
	public static DataType get(String name) {
		for (DataType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
