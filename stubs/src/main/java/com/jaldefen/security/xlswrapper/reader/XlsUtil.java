// Stand-in for the product's XLS reader (see README): hands on to Apache POI, which reads .xls
// and .xlsx. Row 0 of a sheet is its header; the rows under it are read as BulkRows, numbered from
// 1. A cell is read as it is shown (dates as dd/MM/yyyy), trimmed: a blank cell as "", a cell that
// is not in the file as no entry; a row of blank cells is an empty row.
package com.jaldefen.security.xlswrapper.reader;

import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.utility.SimpleDateFormat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XlsUtil {

	private final Workbook workbook;
	private final DataFormatter formatter = new DataFormatter();
	private final FormulaEvaluator evaluator;
	private int next;

	/**
	 * Reads the workbook; its first sheet's header must hold every column of the template (other
	 * columns may stand beside them).
	 */
	public XlsUtil(InputStream in, List<String> columnTemplate, BufferedWriter errorLog) throws Exception {
		this.workbook = WorkbookFactory.create(in);
		this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		if (columnTemplate != null && !checkColumnSheet(new ArrayList<>(columnTemplate), 1)) {
			workbook.close();
			throw new IllegalArgumentException("The columns of sheet 1 are " + getColumnsName(1) + ", expected " + columnTemplate);
		}
		resetReader();
	}

	private Sheet sheet(int number) {
		return number >= 1 && number <= workbook.getNumberOfSheets() ? workbook.getSheetAt(number - 1) : null;
	}

	private String text(Cell cell) {
		if (cell == null) {
			return null;
		}
		String value;
		CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
		if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
			value = new SimpleDateFormat().format(cell.getDateCellValue());
		} else {
			value = formatter.formatCellValue(cell, evaluator);
		}
		return value.trim();
	}

	/** The header of a sheet (1 is the first); empty when there is no such sheet. */
	public List<String> getColumnsName(int sheetNumber) {
		List<String> names = new ArrayList<>();
		Sheet sheet = sheet(sheetNumber);
		Row header = sheet == null ? null : sheet.getRow(0);
		if (header != null) {
			for (int c = 0; c < header.getLastCellNum(); c++) {
				String name = text(header.getCell(c));
				names.add(name == null ? "" : name);
			}
		}
		return names;
	}

	/** True when the sheet's header holds every one of the columns. */
	public boolean checkColumnSheet(ArrayList<String> columns, int sheetNumber) {
		Sheet sheet = sheet(sheetNumber);
		return sheet != null && getColumnsName(sheetNumber).containsAll(columns);
	}

	private BulkRow row(Sheet sheet, int index, List<String> header) {
		Row r = sheet.getRow(index);
		if (r == null) {
			return null;
		}
		BulkRow row = new BulkRow(index);
		boolean empty = true;
		for (int c = 0; c < header.size(); c++) {
			String value = text(r.getCell(c));
			if (value != null && !header.get(c).isEmpty()) {
				row.put(header.get(c), value);
				empty = empty && value.isEmpty();
			}
		}
		return empty ? null : row;
	}

	/** The number of rows under the header of the first sheet. */
	public int getRowCount() {
		return workbook.getSheetAt(0).getLastRowNum();
	}

	public boolean hasNextRow() {
		return next <= getRowCount();
	}

	/** The next row of the first sheet; null for an empty one. */
	public BulkRow getNextRow() {
		return row(workbook.getSheetAt(0), next++, getColumnsName(1));
	}

	/** Reads the first sheet again from its first row. */
	public void resetReader() {
		next = 1;
	}

	/** The rows of a sheet by the value of their key column; an exception when it has none. */
	public HashMap<String, HashMap<String, String>> readAllSheet(String keyColumn, int sheetNumber) throws Exception {
		HashMap<String, HashMap<String, String>> rows = new HashMap<>();
		for (BulkRow row : rows(sheetNumber)) {
			rows.put(row.get(keyColumn), row);
		}
		return rows;
	}

	/** The rows of a sheet grouped by the value of their key column; an exception when it has none. */
	public HashMap<String, List<HashMap<String, String>>> readAllSheetCluster(String keyColumn, int sheetNumber) throws Exception {
		HashMap<String, List<HashMap<String, String>>> rows = new HashMap<>();
		for (BulkRow row : rows(sheetNumber)) {
			rows.computeIfAbsent(row.get(keyColumn), k -> new ArrayList<>()).add(row);
		}
		return rows;
	}

	private List<BulkRow> rows(int sheetNumber) throws Exception {
		Sheet sheet = sheet(sheetNumber);
		if (sheet == null) {
			throw new IllegalArgumentException("No sheet " + sheetNumber);
		}
		List<String> header = getColumnsName(sheetNumber);
		List<BulkRow> rows = new ArrayList<>();
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			BulkRow row = row(sheet, i, header);
			if (row != null) {
				rows.add(row);
			}
		}
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("Sheet " + sheetNumber + " is empty");
		}
		return rows;
	}

	public void closeReader() {
		try {
			workbook.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
