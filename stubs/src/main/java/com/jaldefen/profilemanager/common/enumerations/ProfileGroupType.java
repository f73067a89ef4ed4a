// Stand-in for the product's ProfileGroupType, which is not to be had (see README): the kind of
// a profile group node; a right value (1) is the node that carries a value.
package com.jaldefen.profilemanager.common.enumerations;

public enum ProfileGroupType {
	GROUP(0L), RIGHT_VALUE(1L), RIGHT(2L);

	private final Long value;

	ProfileGroupType(Long value) {
		this.value = value;
	}

	public Long getValue() {
		return value;
	}
}
