/*
 * Wraps an existing bulk-load packet, reusing its error messages and XLS template, and attaches
 * the rows read from a workbook's second sheet so that the code handling the packet can reach that
 * data alongside the packet's own rows.
 */
package com.jaldefen.pm.scheduler.job.arc.packet;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;

import java.util.HashMap;

public class Entitlement2ActivityPacket extends BulkLoadPacket {
	
	private static final long serialVersionUID = -8885686635126564193L;
	
	/**
	 * The map is stored by reference rather than copied, so changes the caller makes to it later
	 * remain visible through this packet.
	 */
	private HashMap<String,HashMap<String,String>> secondSheetValue;

	public Entitlement2ActivityPacket(BulkLoadPacket packet, HashMap<String, HashMap<String, String>> secondSheetValue) {
		// Error messages and template come from the wrapped packet itself, so the new packet
		// reports into the same message collection.
		super(packet,packet.getErrorMessages(),packet.getXlsTemplate());
		this.secondSheetValue=secondSheetValue;
	}

	public HashMap<String,HashMap<String,String>> getSecondSheetValue() {
		return secondSheetValue;
	}

	public void setSecondSheetValue(HashMap<String,HashMap<String,String>> secondSheetValue) {
		this.secondSheetValue = secondSheetValue;
	}
}
