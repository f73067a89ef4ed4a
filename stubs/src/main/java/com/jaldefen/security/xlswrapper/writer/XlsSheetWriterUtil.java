// Stand-in for the product's XLS writer (see README): hands on to Apache POI; writes an .xls
// workbook with the given sheets.
package com.jaldefen.security.xlswrapper.writer;

import com.jaldefen.logger.ILogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsSheetWriterUtil {

	private final OutputStream out;
	private final Workbook workbook = new HSSFWorkbook();

	public XlsSheetWriterUtil(OutputStream out, List<String> sheetNames, ILogger logger) {
		this.out = out;
		for (String name : sheetNames) {
			workbook.createSheet(name);
		}
	}

	/** Writes the values in the cells of a row of the sheet, from the first column. */
	public void writeRow(String sheetName, int rowIndex, List<String> values) {
		Sheet sheet = workbook.getSheet(sheetName);
		Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
		for (int c = 0; c < values.size(); c++) {
			row.createCell(c).setCellValue(values.get(c));
		}
	}

	/** Writes the workbook to the stream. */
	public void closeWriter() throws IOException {
		workbook.write(out);
		workbook.close();
	}
}
