/*
 * Describes an expected spreadsheet layout as an ordered list of sheets, each holding an ordered
 * list of column names. Sheets are created and registered through createSheet, which returns the
 * new Sheet so columns can be chained onto it with add. Lookups by sheet index and column index go
 * straight to the backing lists.
 */
package com.jaldefen.pm.scheduler.job.performance.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XLSTemplate implements Serializable {

	private static final long serialVersionUID = -1294476480260928682L;
	
	private List<Sheet> sheets = new ArrayList<>();
	
	public Sheet createSheet(List<String> columns) {
		Sheet sheet = new Sheet(columns);
		this.sheets.add(sheet);
		return sheet;
	}
	
	public Sheet createSheet() {
		Sheet sheet = new Sheet();
		this.sheets.add(sheet);
		return sheet;
	}
	
	/**
	 * Indexes are zero-based, and an index out of range throws IndexOutOfBoundsException from the
	 * list.
	 */
	public Sheet get(int index){
		return sheets.get(index);
	}
	
	/**
	 * Sheet is an inner, non-static class, so each instance holds a reference to its enclosing
	 * template, and serializing a Sheet also serializes that template.
	 */
	public class Sheet implements Serializable {
		private static final long serialVersionUID = 1366412475218233910L;
		
		private List<String> columns = new ArrayList<>();

		public Sheet(){ }

		/**
		 * The given column names are copied into this sheet's own list, so later changes to the
		 * argument list do not affect the sheet.
		 */
		public Sheet(List<String> columns) {
			this.columns.addAll(columns);
		}

		public Sheet add(String columnName) {
			this.columns.add(columnName);
			return this;
		}

		public void addAll(List<String> columns) {
			this.columns.addAll(columns);
		}

		/**
		 * Returns the live column list, not a copy.
		 */
		public List<String> getAll(){
			return this.columns;
		}

		public String get(int index) {
			return this.columns.get(index);
		}

	}
}
