/*
 * Wraps an existing bulk-load packet and adds rows read from a second worksheet, held as a map
 * from one column's value to that row's column-name-to-value map.
 */
package com.jaldefen.pm.scheduler.job.arcs.packet;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;

import java.util.HashMap;

public class RiskEntitlement2ActivityPacket extends BulkLoadPacket {
	
	private static final long serialVersionUID = -8885686635126564193L;

	private HashMap<String,HashMap<String,String>> secondSheetValue;
	
	/**
	 * Passes the given packet, its error messages and its template to the parent constructor, and
	 * keeps a reference to the given map rather than a copy.
	 */
	public RiskEntitlement2ActivityPacket(BulkLoadPacket packet, HashMap<String,HashMap<String,String>> secondSheetValue) {
		super(packet, packet.getErrorMessages(), packet.getXlsTemplate());
		this.secondSheetValue = secondSheetValue;
	}

	public HashMap<String, HashMap<String, String>> getSecondSheetValue() {
		return secondSheetValue;
	}

	public void setSecondSheetValue(HashMap<String, HashMap<String, String>> secondSheetValue) {
		this.secondSheetValue = secondSheetValue;
	}
	
}
