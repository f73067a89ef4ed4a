/*
 * Wraps a bulk-load packet, keeping its error messages and XLS template, together with the sheet's
 * header column names. Code handling the rows can then find columns beyond the template's by their
 * header names.
 */
package com.jaldefen.pm.scheduler.job.performance.packet;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * A bulk-load packet with the header of the sheet its rows come from, so that the columns
 * beside the template's can be read.
 */
public class InsertUserPacket extends BulkLoadPacket {

	private static final long serialVersionUID = 1L;

	private List<String> headerColumns;

	public InsertUserPacket(BulkLoadPacket packet, List<String> headerColumns) {
		super(packet, packet.getErrorMessages(), packet.getXlsTemplate());
		// The header is copied, so later changes to the caller's list do not reach the packet.
		this.headerColumns = new ArrayList<>(headerColumns);
	}

	public List<String> getHeaderColumns() {
		return headerColumns;
	}
}
