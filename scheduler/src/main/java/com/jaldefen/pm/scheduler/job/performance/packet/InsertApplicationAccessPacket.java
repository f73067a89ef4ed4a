/*
 * Wraps an existing bulk-load packet and adds an application name and a start time. Both are held
 * as plain strings. The wrapped packet's error messages and template are passed to the parent
 * constructor.
 */
package com.jaldefen.pm.scheduler.job.performance.packet;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;

public class InsertApplicationAccessPacket extends BulkLoadPacket{

	private static final long serialVersionUID = -8885686635126564193L;
	
	private String application;
	private String startTime;

	/**
	 * The argument order is start time, then application, which is the reverse of the field
	 * declarations.
	 */
	public InsertApplicationAccessPacket(BulkLoadPacket bulkLoadPacket, String startTime, String application) {
		super(bulkLoadPacket, bulkLoadPacket.getErrorMessages(), bulkLoadPacket.getXlsTemplate());
		this.startTime = startTime;
		this.application = application;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

}
