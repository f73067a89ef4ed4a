// Stand-in for the product's job file types (see README).
package com.jaldefen.job.backend.utility;

public enum JobBlobType {
	INPUT(1L), OUTPUT(2L);

	private final Long value;

	JobBlobType(Long value) {
		this.value = value;
	}

	public Long getValue() {
		return value;
	}
}
