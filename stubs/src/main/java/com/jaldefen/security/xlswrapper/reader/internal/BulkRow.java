// Stand-in for the product's XLS row (see README): the row's cells by column name (an empty cell
// has no entry), with its row number under ROW_CURRENT.
package com.jaldefen.security.xlswrapper.reader.internal;

import java.util.HashMap;

public class BulkRow extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String ROW_CURRENT = "ROW_CURRENT";

	public BulkRow(int rowNumber) {
		put(ROW_CURRENT, String.valueOf(rowNumber));
	}

	/** The row's number in its sheet: 1 for the first row under the header. */
	public int getRowNumber() {
		return Integer.parseInt(get(ROW_CURRENT));
	}
}
