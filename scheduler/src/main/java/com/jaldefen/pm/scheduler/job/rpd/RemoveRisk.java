/*
 * Deletes risks listed in a spreadsheet from the database, one risk per row, reporting each row's
 * outcome with outWrite and errorWrite under the row number. getTemplate gives the column titles
 * expected on sheet 1, and processRow handles a single row. processRow first resolves the
 * environment, then looks up the risk by name inside that environment, deletes it and commits. The
 * environment and risk DAOs share one connection, so the delete and the commit form one
 * transaction, and the finally block calls rollback(true) whether the row ended early or was
 * committed.
 */
package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 *         Nome Classe : RemoveRisk Classe utilizzata per l'eliminazione dei
 *         Rischi
 */
public class RemoveRisk extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	/**
	 * Keys into the row map, in the order getTemplate lists them; processRow reads only RISK_NAME
	 * and ENVIRONMENT.
	 */
	private static String RISK_NAME = "RISK_NAME"; //$NON-NLS-1$
	private static String DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$
	private static String TYPE = "TYPE"; //$NON-NLS-1$
	private static String LEVEL = "LEVEL"; //$NON-NLS-1$
	private static String ENVIRONMENT = "ENVIRONMENT"; //$NON-NLS-1$
	private static String ACTIVITY_CODE = "ACTIVITY_CODE"; //$NON-NLS-1$
	private static String HIERARCHY = "HIERARCHY";

	protected String getErrorFileName() {
		return "REMOVE_RISK"; //$NON-NLS-1$
	}

	protected String getOutputFileName() {
		return "REMOVE_RISK"; //$NON-NLS-1$
	}

	/**
	 * Ritorna i titoli delle colonne dei file di input.
	 * 
	 * @param sheetNumber
	 * @return List<String> colonne
	 */
	protected List<String> getTemplate(final int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 has columns; any other sheet number gets an empty list.
		switch (sheetNumber) {

			case 1: {
				columnName.add(RISK_NAME);
				columnName.add(DESCRIPTION);
				columnName.add(TYPE);
				columnName.add(LEVEL);
				columnName.add(ENVIRONMENT);
				columnName.add(ACTIVITY_CODE);
				columnName.add(HIERARCHY);
				return columnName;
			}
		}
		return columnName;
	}

	/**
	 * Manual run: sets JALDEFEN_HOME, a fixed realm and db user, and the two job properties, then
	 * runs the batch once. Exceptions are only logged.
	 */
	public void testProcessRow() {
		System.setProperty("JALDEFEN_HOME", "C:\\AcmeSoft\\JBOSS\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
		this.dbUser = "realm";
		this.realm = "demo";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", dbUser);
		// Two job properties, an operation code and the input file name, are set before execute
		// runs the batch with the fixed realm and db user.
		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("108");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("RISK_DEFINITION.xls");
		jobProperties.add(oper);
		jobProperties.add(file);
		try {
			this.setJobProperties(jobProperties);
			this.execute(schedulerProperties, new StopProcess());
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Legge una riga del file puntatto dall'interatore e rimuove il rischio
	 * indicato dal DB.
	 * 
	 * @param counterRow
	 * @param row
	 * @param xlsUtil
	 * @param iterationNumber
	 */
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, final int iterationNumber) throws BackendException {
		String riskName = null; // nome rischio
		String environment = null;

		riskName = row.get(RISK_NAME);
		environment = row.get(ENVIRONMENT);
		// A missing or empty risk name rejects the row before any DAO or connection is created.
		if (riskName == null || riskName.equals("")) { //$NON-NLS-1$
			outWrite("Error.", counterRow); //$NON-NLS-1$
			errorWrite("Risk name field missing.", counterRow); //$NON-NLS-1$
			return;
		}

		EnvironmentDAO envDao = null;
		try {
			envDao = new EnvironmentDAO(logger);
			envDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			EnvironmentBean envBean = new EnvironmentBean();
			// A named environment is matched by name; with the column blank, the lookup instead
			// matches the environment flagged working = 1.
			if (environment != null && !environment.equals("")) { //$NON-NLS-1$
				envBean.setName(environment);
			} else {
				envBean.setWorking(1l);
			}

			try {
				// Any exception from the lookup is reported as "not unique" and ends the row
				// before commit.
				envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
			} catch (Exception e) {
				outWrite("Error.", counterRow); //$NON-NLS-1$
				errorWrite("Environment [" + environment + "] not unique.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			// A null or non-positive id means no environment matched the name or the working flag.
			if (envBean.getId() == null || envBean.getId() < 1) {
				outWrite("Error.", counterRow); //$NON-NLS-1$
				errorWrite("Environment [" + environment + "] not found.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			RiskDAO riskDao = new RiskDAO(logger);
			// The risk DAO reuses the environment DAO's connection, so its delete is covered by
			// envDao.commit and envDao.rollback.
			riskDao.setDAO(envDao);

			RiskBean riskBean = new RiskBean();
			riskBean.setName(riskName);
			riskBean.setEnvironment_id(envBean.getId());

			try {
				riskBean = (RiskBean) riskDao.checkAB(riskBean, false);
			} catch (Exception e) {
				outWrite("Error.", counterRow); //$NON-NLS-1$
				errorWrite("Risk [" + riskName + "] not unique.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			// An unknown risk is marked "Processed." in the output while the error file records
			// that it was not found.
			if (riskBean.getId() == null || riskBean.getId() < 1) {
				outWrite("Processed.", counterRow); //$NON-NLS-1$ 
				errorWrite("Risk [" + riskName + "] with Environment " + envBean.getName() + " not found.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			try {
				// If the delete fails, the row returns before commit and the finally rollback
				// runs.
				riskDao.deleteRisk(riskBean, envBean);
			} catch (Exception e) {
				outWrite("Error.", counterRow); //$NON-NLS-1$
				errorWrite("Error removing Risk [" + riskName + "].", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			outWrite("Processed.", counterRow); //$NON-NLS-1$
			// Commit happens only after the delete succeeded; rollback(true) in finally still runs
			// after it.
			envDao.commit();
		} catch (BackendException e) {
			// BackendExceptions from opening the connection or from commit propagate to the caller
			// instead of being written per row.
			throw e;
		} finally {
			envDao.rollback(true);

		}
		return;

	}

	/**
	 * One pass over the file; processRow does not use iterationNumber.
	 */
	protected int getTotalIterationNumber() {
		return 1;
	}

}
