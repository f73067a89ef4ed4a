/*
 * Base of the example tests. Before each test it empties the Store and reloads the installation's
 * .txt data files, sorted by file name. The xls methods write workbooks with Apache POI into the
 * test's own temporary folder. The lookup helpers read results back: a job's output file as text,
 * and entity rows filtered by one column through Store.same.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.toolkit.common.enums.IdeasEnvironments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts on the installation's data only, and builds its XLS files in a folder of its own. */
public abstract class JobTestSupport {

	/**
	 * JUnit gives each test a fresh folder, so tests can reuse names such as "auths.xls". Within
	 * one test, writing a name again overwrites that file.
	 */
	@TempDir
	protected File dir;

	@BeforeEach
	void freshDatabase() throws IOException {
		Store.get().clear();
		// The data folder must exist, because File.listFiles gives null otherwise and the sort
		// below throws.
		File[] files = new File(IdeasEnvironments.IDEAS_HOME.getValue(), Store.DATA_DIR).listFiles((d, n) -> n.endsWith(".txt"));
		// Sorting fixes the load order by file name instead of the file system's unspecified
		// listing order.
		java.util.Arrays.sort(files);
		for (File f : files) {
			try (Reader r = new FileReader(f)) {
				Store.get().load(r);
			}
		}
	}

	/** An .xls file of one sheet: the header, then the rows (null is an empty cell). */
	protected File xls(String name, String[] header, String[]... rows) throws IOException {
		return xls(name, new String[][][] {join(header, rows)});
	}

	/** An .xls file of several sheets, each its header and rows. */
	protected File xls(String name, String[][]... sheets) throws IOException {
		File file = new File(dir, name);
		// HSSFWorkbook writes the binary .xls format. The workbook is written before both
		// resources close.
		try (Workbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			for (String[][] lines : sheets) {
				// Sheets are created in argument order, so a job reading its second sheet gets the
				// second array passed.
				Sheet sheet = wb.createSheet();
				for (int r = 0; r < lines.length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < lines[r].length; c++) {
						// A null leaves the cell absent rather than empty. Every value is written
						// as text, numbers included.
						if (lines[r][c] != null) {
							row.createCell(c).setCellValue(lines[r][c]);
						}
					}
				}
			}
			wb.write(out);
		}
		return file;
	}

	protected static String[][] join(String[] header, String[]... rows) {
		List<String[]> all = new ArrayList<>();
		all.add(header);
		all.addAll(List.of(rows));
		return all.toArray(new String[0][]);
	}

	/** The job's output file as text, empty when it has none. */
	protected static String output(JobBean job) throws Exception {
		byte[] out = Host.jobFile(job, "2");
		// A job with no output gives "", so a contains check fails with its message instead of a
		// NullPointerException.
		return out == null ? "" : new String(out);
	}

	/** The stored rows of an entity. */
	protected static List<Map<String, Object>> rows(String entity) {
		return new ArrayList<>(Store.get().rows(entity).values());
	}

	/** The one stored row of an entity whose column has the value. */
	protected static Map<String, Object> one(String entity, String column, Object value) {
		List<Map<String, Object>> found = rows(entity, column, value);
		// Both zero matches and duplicates fail here, and the message shows the rows that were
		// found.
		assertEquals(1, found.size(), entity + " " + column + "=" + value + ": " + found);
		return found.get(0);
	}

	/** The id of that one row. */
	protected static Long id(String entity, String column, Object value) {
		return (Long) one(entity, column, value).get("id");
	}

	/** The stored rows of an entity whose column has the value. */
	protected static List<Map<String, Object>> rows(String entity, String column, Object value) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> row : rows(entity)) {
			if (Store.same(value, row.get(column))) {
				found.add(row);
			}
		}
		return found;
	}
}
