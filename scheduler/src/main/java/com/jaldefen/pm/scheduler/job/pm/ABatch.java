/*
 * Base class for scheduled jobs that process a user-uploaded spreadsheet row by row.
 * setJobProperties must run first to supply the job, the input file name and the operation id.
 * execute then reads the DB user and realm, and initialize loads the input blob, opens an error
 * log file in the batch home directory, wraps the stream in XlsUtil and calls beforeBatch. Every
 * row is handed to processRow once per iteration, then afterBatch runs. The error log is closed in
 * every case, and getResult reopens it for reading. Subclasses supply the column templates, the
 * file names, the iteration count and the per-row logic.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.job.backend.business.direct.JobDirect;
import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.Job;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.client.ASchedulerInt;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.bean.WorkPropBean;
import com.jaldefen.job.common.interfaces.IJobDirect;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BackendBean;
import com.jaldefen.pm.scheduler.batch.common.BatchUtil;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.security.xlswrapper.writer.XlsSheetWriterUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public abstract class ABatch extends ASchedulerInt {

	/** Costanti */
	public static final String COPYRIGHT = "Licensed Materials - "
			+ "Property of Examplesoft\n"
			+ "5725-T18\n(C)Copyright Examplesoft Ltd. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft Ltd.\n\n";

	private IJobDirect jobDirect = new JobDirect();

	/** Attributi */
	protected BufferedWriter errorLogWriter;
	/**
	 * Realm from the work properties; it is used as the prefix of the derived error and output
	 * file names.
	 */
	protected String realm;
	protected String dbUser;
	/**
	 * Name of the input blob, set from the BATCH_FILE job property; it is also used to build the
	 * error log file name.
	 */
	protected String fileName = null;
	private XlsUtil xlsUtil;
	private Long operation;
	/**
	 * Job taken from the last property in setJobProperties; initialize dereferences it, so it must
	 * be set before execute.
	 */
	private Job job;
	/**
	 * Error log file in the batch home directory; getResult reads it back after execute.
	 */
	private File errorLogFile;

	/** Metodi */
	@Override
	public boolean execute(Properties workProperties, StopProcess stopProcess)
			throws Exception {

		dbUser = workProperties.getProperty(JobKey.DBUSER.getValue());
		realm = workProperties.getProperty(JobKey.REALM.getValue());
		logger.info("Realm Recovered: " + realm);
		
		// Without a DB user the method returns before initialize, so no log file or reader is
		// created.
		if (dbUser == null)
			return false;

		initialize();

		Integer counterRow = null;

		try {
			// A count below 1 is raised to 1, so the sheet is always read at least once.
			int cicleIter = getTotalIterationNumber();

			if (cicleIter < 1)
				cicleIter = 1;

			for (int i = 1; i <= cicleIter; i++) {

				// Each pass rewinds the reader, so processRow sees every row once per iteration.
				xlsUtil.resetReader();
				int totalRows = xlsUtil.getRowCount();
				int step = 0;
				int stepCounter = 1;
				// Progress is logged roughly every tenth of the rows. For 250 rows, step is 25, so
				// rows 25, 50, up to 250 are logged. With 100 rows or fewer, step stays 0 and only
				// row 1 is logged.
				if (totalRows > 100) {
					step = totalRows / 10;
					stepCounter = step;
				}

				while (xlsUtil.hasNextRow()) {
					stopProcess.throwExceptionifStopped();
					long t1 = System.currentTimeMillis();
					logger.debug("Init processRow");
					BulkRow nextRow = xlsUtil.getNextRow();
					// Null rows are skipped without changing counterRow, so a later error still
					// reports the last real row.
					if (nextRow == null) {
						continue;
					}
					// The row number comes from the reader's ROW_CURRENT value, not from a local
					// counter.
					counterRow = new Integer(nextRow.get("ROW_CURRENT"));
					
					logger.debug("processing row: " + counterRow);
					if (counterRow == stepCounter) {
						logger.info("processing row: " + counterRow + " of "
								+ totalRows);
						stepCounter += step;
					}
					processRow(counterRow, nextRow, xlsUtil, i);

					long t2 = System.currentTimeMillis();
					logger.debug("tempo processRow: " + (t2 - t1));
				}

			}

			// afterBatch runs once, after all iterations, and only if no row threw.
			afterBatch();

		} catch (Exception e) {
			logger.error("", e);
			// no row read yet: the error is not bound to a line
			int errorRow = counterRow == null ? -1 : counterRow;
			errorWrite("FATAL ERROR: " + e.getMessage() + ".", errorRow);
			errorWrite("Batch STOPPED.", errorRow);
			throw e;
		} finally {
			// The closing marker is written and the writer closed even after a fatal error,
			// because the catch block rethrows only after logging.
			errorLogWriter.write("Operation completed.");
			errorLogWriter.close();
			xlsUtil.closeReader();
		}

		// The result is false on every path that returns normally.
		return false;
	}

	/**
	 * 
	 * Override this method to execute other tasks before batch
	 * execution
	 * 
	 * @throws Exception
	 * 
	 */
	protected void beforeBatch(Long operation, String fileName, XlsUtil xlsUtil)
			throws Exception {
		logger.debug("### customInitialize: Operation" + operation + " - file: " + fileName);

	}

	public List<WorkPropBean> getInitPropertyList() {
		return null;
	}

	/**
	 * This sets the inherited stop flag; row processing itself checks stopProcess instead.
	 */
	public void interrupt() {
		stop = true;
	}

	/**
	 * Write an error message with the row number that generated it
	 * 
	 * The message beginning will be
	 * 
	 * [ERROR] LINE: ROW_NUMBER - MESSAGE
	 * 
	 * @param msg
	 *            - Error message
	 * @param rowNumber
	 *            -The row number that generate the error
	 */
	protected void errorWrite(String msg, int rowNumber) {
		// An IOException is dropped, so a failed log write never interrupts the batch.
		try {
			errorLogWriter.write("[ERROR] LINE: " + rowNumber + " - " + msg
					+ "\r\n");
		} catch (IOException e) {
		}

	}

	/**
	 * Write an error message with the two row numbers that generated it
	 * 
	 * The message beginning will be
	 * 
	 * [ERROR] LINE: ROW_NUMBER_1,ROW_NUMBER_2 - MESSAGE
	 * 
	 * @param msg
	 *            - Error message
	 * @param rowNumber1
	 *            -The first row number that generate the error
	 * @param rowNumber2
	 *            -The second row number that generate the error
	 */
	protected void errorWrite(String msg, int rowNumber1, int rowNumber2) {
		try {
			errorLogWriter.write("[ERROR] LINE: " + rowNumber1 + ","
					+ rowNumber2 + " - " + msg + "\r\n");
		} catch (IOException e) {
		}

	}

	/**
	 * Write an error message with all the row numbers that generated it
	 * 
	 * The message beginning will be
	 * 
	 * [ERROR] LINE: ROW_NUMBER_1,ROW_NUMBER_2,... - MESSAGE
	 * 
	 * @param msg
	 *            - Error message
	 * @param rowNumbers
	 *            -The all row number object[] array that generate the error
	 */
	protected void errorWrite(String msg, Object[] rowNumbers) {
		// Row numbers are joined with commas, so {3, 7, 9} produces "[ERROR] LINE: 3,7,9 - msg".
		// An empty array leaves the number part blank.
		try {
			StringBuffer strRowNums = new StringBuffer();
			for (int i = 0; i < rowNumbers.length; i++) {
				if (i < rowNumbers.length - 1) {
					strRowNums.append(rowNumbers[i].toString() + ",");
				} else {
					strRowNums.append(rowNumbers[i].toString());
				}
			}
			errorLogWriter.write("[ERROR] LINE: " + strRowNums.toString()
					+ " - " + msg + "\r\n");
		} catch (IOException e) {
		}

	}

	/**
	 * Does nothing by default
	 * 
	 * @param msg
	 *            - Info message
	 * @param rowNumber
	 *            -The row number that generate the info
	 */
	protected void outWrite(String msg, int rowNumber) {

	}

	protected abstract String getErrorFileName();

	protected abstract String getOutputFileName();

	protected abstract List<String> getTemplate(int sheet);

	/**
	 * Templates are read from sheet 1 upward and stop at the first null or empty one, so sheets
	 * after a gap are ignored. Keys take the form "Sheet_1", "Sheet_2" and so on.
	 */
	private HashMap<String, List<String>> getAllTemplate() {
		HashMap<String, List<String>> h = new HashMap<String, List<String>>();
		Integer j = 1;
		while (getTemplate(j) != null && getTemplate(j).size() > 0) {
			h.put("Sheet_" + j, getTemplate(j));
			j++;
		}
		return h;

	}

	/**
	 * Builds a workbook in memory whose row 0 on each sheet holds that sheet's column names. Any
	 * failure is logged and null is returned.
	 */
	public InputStream getXlsTemplate(ILogger logger) throws BackendException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			HashMap<String, List<String>> allTemplates = getAllTemplate();
			ArrayList<String> sheetList = new ArrayList<String>(allTemplates.keySet());
			// Names are sorted as strings, so "Sheet_10" would come before "Sheet_2".
			Collections.sort(sheetList);
			XlsSheetWriterUtil writer = new XlsSheetWriterUtil(os, sheetList, logger);
			for (String sheetName : sheetList) {
				writer.writeRow(sheetName, 0, allTemplates.get(sheetName));
			}
			writer.closeWriter();
			is = new ByteArrayInputStream(os.toByteArray());
		} catch (Exception e) {
			this.logger.error(e);
		}
		return is;
	}

	public void setJobProperties(List<JobProperty> jobProperties) {

		// Each element is cast to JobProperty. The job is overwritten on every pass, and a
		// JOB_OPERATION value that is not a number throws NumberFormatException.
		for (BackendBean bB : jobProperties) {
			JobProperty jP = (JobProperty) bB;
			job = jP.getJob();
			if (jP.getName().equalsIgnoreCase("BATCH_FILE")) {
				fileName = jP.getValue();
			} else if (jP.getName().equalsIgnoreCase("JOB_OPERATION")) {
				operation = Long.valueOf(jP.getValue());
			}
		}

	}

	/**
	 * Generate the Operation code by a random number and the BULK prefix
	 * 
	 * @return -Operation code
	 */
	protected String generateCod_Operation() {

		// The random value is made non-negative and prefixed, giving a code such as "BULK_4821".
		long l = Global.generateRandom().nextLong();
		l = l < 0 ? l *= -1 : l;
		String applKey = "BULK";
		return applKey + "_" + l;

	}

	// inizializza gli oggetti necessari
	private void initialize() throws Exception {

		InputStream is = null;
		JobAbstractDAO dao = null;
		
		try {
		
		// The connection uses the default application unless the job names the one application
		// that is checked here.
		String app = IdeasApplications.ACCESSGOVERNANCECORE.getName();

		if (job != null && job.getApplication() != null && job.getApplication().equalsIgnoreCase(IdeasApplications.ACCESSRISKCONTROLS4SAP.getName())) {
			app = job.getApplication();
		}

		JobBlob blob = new JobBlob();
		blob.setType(JobBlobType.INPUT.getValue());
		blob.setJob(job);

		dao = new JobAbstractDAO(logger);
	    // generateCod_Operation already starts with "BULK_", so the name passed here starts with
	    // "BULK_BULK_".
	    dao.setConnection(true, dbUser, "Batch", "BULK_" + this.generateCod_Operation(), app);

		// Estraggo il file caricato dall'utente durante la creazione del job
		JobBean jb = new JobBean(job.getId(), job.getName());
	    // The blob is looked up by the job id and name together with the BATCH_FILE name.
	    blob = jobDirect.getBlob(jb, fileName, JobBlobType.INPUT, dao);
	    
		is = blob.getBinaryStream();
		logger.debug("#############  blob.getBinaryStream(): " + is);
		// A missing input stream aborts initialization with error code 311.
		if (is == null)
			throw new BackendException(311);
		BatchUtil util = BatchUtil.getInstance();
		String homeBatchDir = util.getHomeBatchDir();

		long time = System.currentTimeMillis();
		// Se è nulla la setto come "undefined"
		String errName = getErrorFileName() == null ? "undefined"
				: getErrorFileName();
		// A null error or output name becomes "undefined". Both names share the same timestamp,
		// giving for example "<realm>_out_undefined_<millis>.txt".
		String outName = getOutputFileName() == null ? "undefined"
				: getOutputFileName();

		String errorFileName = realm + "_error_" + errName + "_" + time
				+ ".txt";

		String outputFileName = realm + "_out_" + outName + "_" + time + ".txt";

		logger.debug("Error file: " + errorFileName);
		logger.debug("Output file: " + outputFileName);

		// ".xls" is removed wherever it occurs, so "users.xls" gives "ERROR_users.txt" and
		// "users.xlsx" gives "ERROR_usersx.txt".
		errorLogFile = new File(homeBatchDir + "ERROR_"
				+ fileName.replaceAll("\\.xls", "") + ".txt");
		// The canonical directory of the batch home is resolved through a dummy file name inside
		// it.
		File batchDir = new File(homeBatchDir + "ERROR_.txt").getCanonicalFile().getParentFile();
		// A file name that resolves outside the batch directory, such as "../x.xls", is rejected
		// before any file is opened.
		if (batchDir != null && !errorLogFile.getCanonicalFile().toPath().startsWith(batchDir.toPath())) {
			throw new IOException("Invalid batch file name: " + fileName);
		}
		// The log file is removed when the JVM exits, so getResult only works while the process is
		// still running.
		errorLogFile.deleteOnExit();

		// FileWriter truncates an existing log with the same name.
		FileWriter fw = new FileWriter(errorLogFile);
		errorLogWriter = new BufferedWriter(fw);

		// Initialize the xls object wrapper
		List<String> col = getTemplate(1);

		try {
			xlsUtil = new XlsUtil(is, col, errorLogWriter);
		} catch (Exception e) {
			logger.debug("", e);
			// If the constructor throws, the xlsUtil field keeps its earlier value, which is null
			// on the first run, so the full "not correctly formed" explanation is written in that
			// case.
			if (xlsUtil == null) {
				errorWrite("The XLS file " + fileName
						+ " is not correctly formed.", -1);
				errorWrite("The expected column names are: " + col.toString(),
						-1);
				errorWrite("Batch execution aborted.", -1);
			} else {
				errorWrite(e.getMessage(), -1);
			}
			throw e;
		}

		logger.debug("Call customInitilize");
		// beforeBatch receives the derived output file name, not the uploaded file name.
		beforeBatch(operation, outputFileName, xlsUtil);
		logger.debug("end Call customInitilize");

	} catch (Exception e) {
			// On failure, the writer and reader are closed before rethrowing, so execute never
			// runs its loop with a half-built state.
			logger.error(e);
			if (errorLogWriter != null) {
				errorLogWriter.close();
			}
			if (xlsUtil != null) {
				xlsUtil.closeReader();
			}
			throw e;
		}finally {
			// The blob stream and the DB connection are closed whether or not initialization
			// succeeded.
			if (is != null) {
				is.close();
			}
			if (dao != null) {
				dao.closeConnection();
			}
		}
	}

	/**
	 * Called once per non-null row in each iteration, with the row's ROW_CURRENT number and the
	 * 1-based iteration index. A thrown BackendException stops the whole batch.
	 */
	protected abstract void processRow(int counterRow,
			HashMap<String, String> nextRow, XlsUtil xlsUtil,
			int iterationNumber) throws BackendException;

	/**
	 * Values below 1 are treated as 1 by execute.
	 */
	protected abstract int getTotalIterationNumber();

	// Override this method to execute other tasks after batch execution
	protected void afterBatch() throws BackendException {

		logger.debug("### postBatch");

	}

	/**
	 * Opens a new stream on the error log each time, and the caller must close it. Null is
	 * returned if the file is missing.
	 */
	public InputStream getResult() {
		InputStream ir = null;
		try {
			ir = new FileInputStream(errorLogFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return ir;
	}

}
