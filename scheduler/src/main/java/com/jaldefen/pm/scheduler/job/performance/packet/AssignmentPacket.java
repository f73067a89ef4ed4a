/*
 * Wraps an existing bulk-load packet and adds a map from string keys to lists of rows, where each
 * row is a map of string keys to string values. The constructor passes the wrapped packet, its
 * error messages and its spreadsheet template to the parent constructor.
 */
package com.jaldefen.pm.scheduler.job.performance.packet;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;

import java.util.HashMap;
import java.util.List;

public class AssignmentPacket extends BulkLoadPacket{
	
	private static final long serialVersionUID = -4353258848336488863L;
	
	private HashMap<String, List<HashMap<String, String>>> secondSheetValue;

	/**
	 * The wrapped packet must be non-null, because its getters are called before the new map is
	 * stored.
	 */
	public AssignmentPacket(BulkLoadPacket bulkLoadPacket, HashMap<String, List<HashMap<String, String>>> secondSheetValue) {
		super(bulkLoadPacket, bulkLoadPacket.getErrorMessages(), bulkLoadPacket.getXlsTemplate());
		this.secondSheetValue = secondSheetValue;
	}

	public HashMap<String, List<HashMap<String, String>>> getSecondSheetValue() {
		return secondSheetValue;
	}

	public void setSecondSheetValue(HashMap<String, List<HashMap<String, String>>> secondSheetValue) {
		this.secondSheetValue = secondSheetValue;
	}
	
}
