// Stand-in for the product's job states (see README).
package com.jaldefen.job.backend.scheduler;

public enum JobStatus {
	JOB_SCHEDULED(0L), JOB_RUNNING(1L), JOB_END(2L), JOB_ERROR(3L);

	private final Long value;

	JobStatus(Long value) {
		this.value = value;
	}

	public Long getValue() {
		return value;
	}

	/** The state of that value, or null. */
	public static JobStatus get(Long value) {
		for (JobStatus s : values()) {
			if (s.value.equals(value)) {
				return s;
			}
		}
		return null;
	}
}
