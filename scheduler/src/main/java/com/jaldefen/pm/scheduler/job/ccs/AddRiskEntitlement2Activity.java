/*
 * Runs a spreadsheet batch that links authorization entitlements to activities on an environment.
 * Before any rows are processed, beforeBatch checks the columns of the second sheet and loads its
 * rows into a map keyed by ACTIVITY_REF. Each first-sheet row then names a system, an
 * authorization, an optional transaction and a reference into that map. The row is resolved to an
 * environment, an entitlement and a task in that order, the entitlement is attached to the task,
 * and the entitlement is marked LINKED. Every row gets an output status and, on failure, an error
 * line.
 */
package com.jaldefen.pm.scheduler.job.ccs;

import com.jaldefen.ccs.backend.dao.CcsDAO;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.enumerations.PermissionStatus;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddRiskEntitlement2Activity extends ABatch {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n" + "5725-T18\n" + "(C)Copyright Example Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * Column headers, shared by getTemplate, processRow and beforeBatch, so a rename changes the
	 * expected sheet layout everywhere.
	 */
	private static String SAP_SYSTEM = "SAP_SYSTEM";

	private static String RISKENTITLEMENT_NAME = "SAP_AUTHORIZATION";

	private static String TRANSACTION_NAME = "TRANSACTION";

	private static String REFERENCE = "ACTIVITY_REF";

	private static String CODE = "CODE";

	private static String ACTIVITY_NAME = "ACTIVITY";

	private static String ENVIRONMENT = "ENVIRONMENT";

	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getErrorFileName()
	 */
	@Override
	protected String getErrorFileName() {

		return "RISK_ENTITLEMENT_2_ACTIVITY";
	}

	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getOutputFileName()
	 */
	@Override
	protected String getOutputFileName() {

		return "RISK_ENTITLEMENT_2_ACTIVITY";
	}

	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTemplate(int)
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		// Any sheet number other than 1 or 2 falls through the switch and yields an empty column
		// list.
		List<String> columnName = new ArrayList<String>();

		switch (sheetNumber) {
		case 1:
			columnName.add(SAP_SYSTEM);
			columnName.add(RISKENTITLEMENT_NAME);
			columnName.add(TRANSACTION_NAME);
			columnName.add(REFERENCE);
			break;
		case 2:
			columnName.add(REFERENCE);
			columnName.add(CODE);
			columnName.add(ACTIVITY_NAME);
			columnName.add(ENVIRONMENT);
			break;
		}
		return columnName;
	}

	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#processRow(int, java.util.HashMap, com.jaldefen.security.xlswrapper.reader.XlsUtil, int)
	 */
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {

		// A missing cell comes back as null, so each check below treats null and the empty string
		// the same way.
		String sapSystem = row.get(SAP_SYSTEM);
		String riskEntitlement = row.get(RISKENTITLEMENT_NAME);
		String transaction = row.get(TRANSACTION_NAME);
		String reference = row.get(REFERENCE);

		if (sapSystem == null || sapSystem.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("SAP System element missing.", counterRow);
			return;
		}
		if (riskEntitlement == null || riskEntitlement.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("SAP Authorization element missing.", counterRow);
			return;
		}
		// A reference of "0" is rejected along with a blank one, so no row can point at a
		// second-sheet entry keyed "0".
		if (reference == null || reference.equals("") || reference.equals("0")) {
			outWrite("Error.", counterRow);
			errorWrite("Activity reference not present.", counterRow);
			return;
		}
		// Relies on beforeBatch having filled secondSheetValue; a reference with no matching
		// second-sheet row is reported with the reference value quoted.
		HashMap<String, String> mappaTask = secondSheetValue.get(reference);
		if (mappaTask == null) {
			outWrite("Error.", counterRow);
			errorWrite("ACTIVITY_REF not found. '" + reference + "'", counterRow);
			return;
		}
		String activity = null;
		String code = null;
		String environment = null;
		activity = mappaTask.get(ACTIVITY_NAME);
		if (activity == null || activity.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Activity field missing.", counterRow);
			return;
		}

		// The environment may be blank; the code is required and activity is checked first, so a
		// row missing both reports only the activity.
		environment = mappaTask.get(ENVIRONMENT);
		
		code = mappaTask.get(CODE);
		if (code == null || code.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Code field missing.", counterRow);
			return;
		}

		/*******************************
		 * EXECUTION
		 ******************************/
		CcsDAO ccsDAO = new CcsDAO(logger);
		// Every early return below still passes through the finally block, so a rejected row never
		// reaches commit.
		try {
			ccsDAO.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");

			// ENVIRONMENT SEARCH
			EnvironmentDAO envDao = new EnvironmentDAO(logger);
			envDao.setDAO(ccsDAO);

			EnvironmentBean envBean = new EnvironmentBean();
			// With a named environment the lookup is by name; with a blank one it falls back to
			// the environment flagged working = 1. For example, ENVIRONMENT "" searches for the
			// working environment, and the error text then reads "Environment [] ...".
			if(environment!=null && ! environment.equals("")) {
				envBean.setName(environment);
			} else {
				envBean.setWorking(1L);
			}
			try {
				// Any exception from the lookup is reported as a uniqueness failure, while a
				// result without a positive id is reported as not found.
				envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
			} catch (Exception e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Environment [" + environment + "] not unique.", counterRow);
				return;
			}
			if (envBean.getId() == null || envBean.getId() < 1) {
				outWrite("Error.", counterRow);
				errorWrite("Environment [" + environment + "] not found.", counterRow);
				return;
			}

			// RISK ENTITLEMENT SEARCH
			EntitlementDAO dao = new EntitlementDAO(logger);
			dao.setDAO(ccsDAO);

			// The entitlement is looked up as a PERMISSION of functionality type RISK_ENTITLEMENT,
			// by name within the given system.
			EntitlementBean pBean = new EntitlementBean();
			pBean.setType(EntitlementType.PERMISSION.getCode());
			pBean.setName(riskEntitlement);
			pBean.setApplication_name(sapSystem);
			pBean.setFunctionalityType_name("RISK_ENTITLEMENT");

			// The transaction narrows the search only when present; without it, several
			// entitlements sharing the name may make checkAB throw and be reported as not unique.
			if (transaction != null && !transaction.equals("")) {
				pBean.setValue(transaction);
			}
			try {
				pBean = (EntitlementBean) dao.checkAB(pBean, false);
			} catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("SAP Authorization not unique.", counterRow);
				return;
			}
			if (pBean.getId() == null || pBean.getId() < 1) {
				outWrite("Error.", counterRow);
				errorWrite("SAP Authorization [" + riskEntitlement + "] not found on Sap System [" + sapSystem + "]. Record skipped.", counterRow);
				return;
			}

			// ACTIVITY SEARCH
			TaskDAO taskDao = new TaskDAO(logger);
			// The task DAO is wired to the entitlement DAO, which was itself wired to ccsDAO.
			taskDao.setDAO(dao);

			TaskBean rpdTaskBean = new TaskBean();
			rpdTaskBean.setName(activity);
			rpdTaskBean.setEnvironment_id(envBean.getId());
			rpdTaskBean.setCode(code);
			try {
				rpdTaskBean = (TaskBean) taskDao.checkAB(rpdTaskBean, false);
			} catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("The activity [" + activity + "] with Code [" + code + "] is not unique.", counterRow);
				return;
			}
			if (rpdTaskBean.getId() == null || rpdTaskBean.getId() < 1) {
				outWrite("Error.", counterRow);
				errorWrite("Activity [" + activity + "] with Code [" + code + "] not found on Environment [" + envBean.getName() + "].", counterRow);
				return;
			}

			// The single entitlement is wrapped in a list because executeLastAction and addProfile
			// take a list.
			BeanList<EntitlementBean> permission = new BeanList<EntitlementBean>();
			permission.add(pBean);
			if (!executeLastAction(dao, permission, rpdTaskBean, envBean, counterRow)){
				return;
			}

			// Reached only when executeLastAction returns true, which includes the case where the
			// LINKED state update failed after the link was added.
			ccsDAO.commit();

		} catch (BackendException e) {
			logger.error(e);
			throw e;
		} finally {
			// Runs after commit as well as after an early return or a rethrown BackendException.
			ccsDAO.rollback(true);
		}
	}

	/**
	 * Returns false only when adding the profile fails. A failed state update is written as a
	 * warning but still returns true, so the caller commits the link.
	 */
	protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, int counterRow) throws BackendException {

		TaskDAO taskDao = new TaskDAO(logger);
		taskDao.setDAO(dao);

		EntitlementBean pBean = (EntitlementBean) listPBean.get(0);
		try {
			// Writes "Processed." before the state update, so a later update failure adds "Error."
			// for the same row.
			taskDao.addProfile(listPBean, tBean, envBean, false);
			outWrite("Processed.", counterRow);
		} catch (BackendException e) {
			logger.error(e);
			outWrite("Error.", counterRow);
			errorWrite("Error adding SAP Authorization [" + pBean.getName() + "] of SAP System [" + pBean.getApplication_name() + "] to Activity [" + tBean.getName() + "].", counterRow);
			return false;
		}

		EntitlementDAO daoE = new EntitlementDAO(logger);
		daoE.setDAO(dao);
		
		/* UPDATE AUTHORIZATION STATE TO LINKED */
		pBean.setState(PermissionStatus.LINKED.getCode());
		// Catches any exception, not just BackendException, so a failed update never stops the row
		// from being committed.
		try {
			daoE.updateEntitlement(pBean);
		} catch (Exception e) {
			logger.error(e);
			outWrite("Error.", counterRow);
			errorWrite("Warning. SAP Authorization added: error updating SAP Authorization [" + pBean.getName() + "] " + pBean.getCode() + " with Status LINKED.", counterRow);
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#beforeBatch(java.lang.Long, java.lang.String, com.jaldefen.security.xlswrapper.reader.XlsUtil)
	 */
	@Override
	protected void beforeBatch(Long operation, String file, XlsUtil xlsUtil) throws Exception {

		// The same four columns as template sheet 2, checked here so a bad second sheet aborts the
		// batch before any first-sheet row runs.
		ArrayList<String> colSecondSheet = new ArrayList<String>();
		colSecondSheet.add(REFERENCE);
		colSecondSheet.add(CODE);
		colSecondSheet.add(ACTIVITY_NAME);
		colSecondSheet.add(ENVIRONMENT);
		
		// Writes with row -1 mark messages that concern the whole file rather than a row.
		if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)) {
			errorWrite("Error during check second sheet: column name is not valid for sheet 2", -1);
			errorWrite("The expected column names are: " + colSecondSheet.toString(), -1);
			errorWrite("Batch execution aborted.", -1);
			throw new BackendException();
		}

		// Any exception while reading is reported as an empty second sheet and turned into a
		// BackendException that ends the batch.
		try {
			readSecondSheet(xlsUtil);
		} catch (Exception e) {
			logger.error(e);
			errorWrite("Error. Second sheet is empty.", -1);
			errorWrite("Batch execution aborted.", -1);
			throw new BackendException("Second sheet is empty");
		}
	}

	/**
	 * Filled once per instance from sheet 2 and read by processRow for every row.
	 */
	private HashMap<String,HashMap<String,String>> secondSheetValue = null;
	
	private void readSecondSheet(XlsUtil xlsUtil) throws Exception{
		
		// Reads the sheet only on the first call, so a second call on the same instance keeps the
		// map already loaded.
		if(secondSheetValue==null){
			secondSheetValue = xlsUtil.readAllSheet(REFERENCE, 2);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTotalIterationNumber()
	 */
	@Override
	protected int getTotalIterationNumber() {
		// Reports a single iteration; processRow does not use its iterationNumber argument.
		return 1;
	}
}
