package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 *         Nome Classe : RemoveActivity Classe utilizzata per l'eliminazione
 *         delle Attivita
 */
public class RemoveActivity extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	/**
	 * Column header keys. Each row map from the sheet is looked up by these exact strings.
	 */
	private static String ACTIVITY_CODE = "CODE"; //$NON-NLS-1$

	private static String ACTIVITY_NAME = "ACTIVITY"; //$NON-NLS-1$

	private static String ENVIRONMENT = "ENVIRONMENT"; //$NON-NLS-1$

	private static String DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$

	private static String PARENT_CODE = "PARENT_CODE"; //$NON-NLS-1$

	protected String getErrorFileName() {
		return "REMOVE_ACTIVITY"; //$NON-NLS-1$
	}

	protected String getOutputFileName() {
		return "REMOVE_ACTIVITY"; //$NON-NLS-1$
	}

	/**
	 * Ritorna i titoli delle colonne dei file di input.
	 * 
	 * @param sheetNumber
	 * @return List<String> colonne
	 */
	protected List<String> getTemplate(final int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 defines columns, in this order. Any other sheet number gets an empty list.
		switch (sheetNumber) {

			case 1: {
				columnName.add(ACTIVITY_CODE);
				columnName.add(ACTIVITY_NAME);
				columnName.add(ENVIRONMENT);
				columnName.add(DESCRIPTION);
				columnName.add(PARENT_CODE);
				return columnName;
			}
		}
		return columnName;
	}

	/**
	 * Manual run: sets JALDEFEN_HOME, a fixed realm and db user, and the JOB_OPERATION and
	 * BATCH_FILE properties, then runs the batch once. Exceptions are only logged.
	 */
	public void testProcessRow() {
		System.setProperty("JALDEFEN_HOME", "C:\\AcmeSoft\\JBOSS\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
		this.dbUser = "realm";
		this.realm = "demo";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", dbUser);
		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("109");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("INSERT_ACTIVITY.xls");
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
	 * Legge una riga del file puntatto dall'interatore e rimuove l'attivita
	 * indicata dal DB.
	 * 
	 * @param counterRow
	 * @param row
	 * @param xlsUtil
	 * @param iterationNumber
	 */
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, final int iterationNumber) throws BackendException {
		String activityName = null; // Nome activity
		String environment = null; // Nome environment
		String activityCode = null; // Codice dell'activity
		activityCode = row.get(ACTIVITY_CODE);

		// A missing or blank code rejects the row before any connection is opened.
		if (activityCode != null && !activityCode.equals("")) { //$NON-NLS-1$
			environment = row.get(ENVIRONMENT);
			TaskDAO taskDao = null;
			try {
				taskDao = new TaskDAO(logger);
				taskDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				EnvironmentDAO envDao = new EnvironmentDAO(logger);
				envDao.setDAO(taskDao);
				// verifico se l'ambiente specificato è già presente sul DB
				EnvironmentBean envBean = new EnvironmentBean();
				// With no environment name, the lookup matches on working flag 1 instead of on
				// name.
				if (environment != null && !environment.equals("")) { //$NON-NLS-1$
					envBean.setName(environment);
				} else {
					envBean.setWorking(1l);
				}

				// Any exception from the lookup is reported as a non-unique environment. A lookup
				// that finds nothing comes back without a positive id, which is checked next.
				try {
					envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
				} catch (Exception e) {
					outWrite("Error.", counterRow); //$NON-NLS-1$
					errorWrite("Environment [" + environment + "] not unique.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}

				if (envBean.getId() == null || envBean.getId() < 1) {
					outWrite("Error.", counterRow); //$NON-NLS-1$
					errorWrite("Environment [" + environment + "] not found.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}

				// verifico se l'attività da eleminare è già presente sul DB
				TaskBean activity = new TaskBean();
				activity.setCode(activityCode);
				// Activity codes are matched only within the resolved environment.
				activity.setEnvironment_id(envBean.getId());

				try {
					activity = (TaskBean) taskDao.checkAB(activity, false);
				} catch (BackendException e) {
					outWrite("Error.", counterRow); //$NON-NLS-1$
					errorWrite("Activity [" + activityCode + "] is not unique.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}

				if (activity.getId() == null || activity.getId() <= 0) {
					outWrite("Error.", counterRow); //$NON-NLS-1$
					errorWrite("Activity [" + activityCode + "] not found.", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}

				try {
					taskDao.deleteTask(activity, envBean, false);
					// "Processed." is written before the "-undefined-" cleanup and the commit.
					// Cleanup failures only add an error-file line and do not stop the commit.
					outWrite("Processed.", counterRow); //$NON-NLS-1$ 
				} catch (BackendException e) {
					outWrite("Error.", counterRow); //$NON-NLS-1$
					errorWrite("Error removing Activity [" + activityCode + "].", counterRow); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				// Runs only after the activity delete has succeeded.
				deleteUndefined(counterRow, envBean, taskDao);
				taskDao.commit();
			} catch (BackendException e) {
				throw e;
			} finally {
				// Runs on every exit, including after the commit. Each early return above
				// therefore discards this row's changes.
				taskDao.rollback(true);
			}
			return;
		} else {
			outWrite("Error.", counterRow); //$NON-NLS-1$
			errorWrite("Activity code field missing.", counterRow); //$NON-NLS-1$
			return;
		}
	}

	/**
	 * Deletes the environment's "-undefined-" activity when at most one child is found. Every
	 * failure is logged or written to the error file and swallowed, so it never aborts the row.
	 */
	private void deleteUndefined(int counterRow, EnvironmentBean envBean, TaskDAO taskDao) {
		// Se non ha figlio vai sull'undefined. Se non ci sono applicazioni
		// posso eliminare l'undefined
		TaskBean free = new TaskBean();
		free.setCode("-undefined-");
		free.setName("-undefined-");
		free.setEnvironment_id(envBean.getId());

		try {
			free = (TaskBean) taskDao.checkAB(free, false);
		} catch (BackendException e) {
			logger.error(e);
			errorWrite("Activity -undefined- is not unique.", counterRow); //$NON-NLS-1$
			return;
		}
		// The environment has no "-undefined-" activity, so there is nothing to remove.
		if (free.getId() == null || free.getId() < 1) {
			return;
		}

		try {
			BeanList bl = taskDao.findTaskChildren(free, envBean, null, null);
			// More than one child keeps the activity. A null, empty or single-entry list lets the
			// delete go ahead.
			if (bl != null && bl.size() > 1) {
				return;
			}
		} catch (BackendException e) {
			logger.error(e);
			errorWrite("Warning. Error finding children for Activity -undefined-, Environment " + envBean.getName(), counterRow); //$NON-NLS-1$
			return;
		}
		try {
			taskDao.deleteTask(free, envBean, false);
		} catch (Exception e) {
			errorWrite("Error while deleting -undefined- activity.", counterRow); //$NON-NLS-1$
		}

	}

	/**
	 * The input is read in a single pass.
	 */
	protected int getTotalIterationNumber() {
		return 1;
	}

}
