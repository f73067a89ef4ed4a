// Stand-in for the product's job property names (see README). FILE_NAME is the property under
// which BatchEJB stores the input file name.
package com.jaldefen.job.client;

public enum JobKey {
	ID("ID"),
	FILE_NAME("BATCH_FILE"),
	JOB_OPERATION("JOB_OPERATION"),
	APPLICATION_NAME("APPLICATION_NAME"),
	DBUSER("DBUSER"),
	REALM("REALM"),
	IS_DEPENDENCY_PACKET("IS_DEPENDENCY_PACKET");

	private final String value;

	JobKey(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
