/*
 * Loads rows from a spreadsheet that link an application's roles to transactions or authorization
 * objects, creating any role, transaction or authorization object that does not exist yet.
 * processRow checks the required cells, opens a connection on the shared dao field, and then calls
 * applicationMgmt, sapRoleMgmt and then transactionMgmt or authObjMgmt in that order. Each helper
 * reuses that same connection by handing dao to its own DAO through setDAO. Every helper reports
 * failures to the output and error files instead of throwing, so processRow learns of a failure
 * only from a null return.
 */
package com.jaldefen.pm.scheduler.job.ccs;

import com.jaldefen.ccs.backend.dao.SapRoleDAO;
import com.jaldefen.ccs.backend.dao.TransactionDAO;
import com.jaldefen.ccs.common.bean.AuthObjBean;
import com.jaldefen.ccs.common.bean.FieldBean;
import com.jaldefen.ccs.common.bean.TransactionBean;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadNonSapApplication extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static String SAP_SYSTEM = "SAP_SYSTEM";
	private static String SAP_ROLE = "SAP_ROLE";
	private static String SAP_ROLE_DESC = "SAP_ROLE_DESC";
	private static String TRANSACTION = "TRANSACTION";
	private static String TRANS_DESC = "TRANSACTION_DESC";
	private static String AUTH_OBJ = "AUTH_OBJ";
	private static String AUTH_OBJ_DESC = "AUTH_OBJ_DESC";
	private static String AO_FIELD = "AO_FIELD";
	private static String MIN = "MIN";
	private static String MAX = "MAX";
	/**
	 * Connection for the row being processed; processRow replaces it on each row, and the helpers
	 * read it, so it must be set before any helper is called.
	 */
	private ApplicationDAO dao;

	@Override
	protected String getErrorFileName() {
		return "LOAD_NON_SAP";
	}

	@Override
	protected String getOutputFileName() {
		return "LOAD_NON_SAP";
	}

	@Override
	protected List<String> getTemplate(int sheetNumber){
		List<String> columnName = new ArrayList<String>();

		// The order of names here is the column order expected on sheet 1.
		switch (sheetNumber) {
		case 1:
			columnName.add(SAP_SYSTEM);
			columnName.add(SAP_ROLE);
			columnName.add(SAP_ROLE_DESC);
			columnName.add(TRANSACTION);
			columnName.add(TRANS_DESC);
			columnName.add(AUTH_OBJ);
			columnName.add(AUTH_OBJ_DESC);
			columnName.add(AO_FIELD);
			columnName.add(MIN);
			columnName.add(MAX);
			break;

		default:
		}

		return columnName;
	}

	@Override
	protected void processRow(int counterRow,HashMap<String, String> row,XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		String appl = row.get(SAP_SYSTEM);
		String sapRole = row.get(SAP_ROLE);
		String sapRoleDesc = row.get(SAP_ROLE_DESC);
		String transaction = row.get(TRANSACTION);
		String transDesc = row.get(TRANS_DESC);
		String authObj = row.get(AUTH_OBJ);
		String authObjDesc = row.get(AUTH_OBJ_DESC);
		String aoField = row.get(AO_FIELD);
		String min = row.get(MIN);
		String max = row.get(MAX);

		ApplicationBean appBean = new ApplicationBean();
		EntitlementBean entBean = new EntitlementBean();

		// These checks run before any connection is opened, so a rejected row touches no database
		// state.
		if (appl == null || appl.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Application name missing.", counterRow);
			return;
		}
		if (sapRole == null || sapRole.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("SAP Role missing.", counterRow);
			return;
		}
		// A row may carry a transaction or an authorization object but not both; for example
		// TRANSACTION "X" with AUTH_OBJ "Y" is rejected here, while a row with both blank passes.
		if (transaction != null && !transaction.equals("") && authObj != null && !authObj.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Transaction and Auth_Obj fields are mutually exclusive. Leave blank one of these two fields.", counterRow);
			return;
		}

		// A new DAO per row, stored in the field so the helpers below share its connection and
		// transaction.
		dao = new ApplicationDAO(logger);
		try {
			dao.setConnection(true, dbUser, "batch", "BATCH","AccessRiskControls4Sap");

			// A null from applicationMgmt or sapRoleMgmt means the helper already wrote the error;
			// returning skips commit, and the finally block rolls back.
			appBean = applicationMgmt(appl, counterRow);
			if (appBean == null)
				return;

			entBean = sapRoleMgmt(sapRole, sapRoleDesc, appBean, counterRow);
			if (entBean == null)
				return;

			// Transaction and authorization object failures do not stop the row, so commit below
			// still runs and keeps a role inserted by sapRoleMgmt. A row with both fields blank
			// resolves or creates the role, commits, and writes no "Processed." line.
			if (transaction != null && !transaction.equals("")) {
				transactionMgmt(transaction, transDesc, appBean, entBean, counterRow);
			}

			if (authObj != null && !authObj.equals("")) {
				authObjMgmt(authObj, authObjDesc, aoField, min, max, appBean, entBean,counterRow);
			}

			dao.commit();

		} catch (BackendException e) {
			throw e;
		} finally {
			// Runs on every exit from the try block, including the early returns above that skip
			// commit.
			dao.rollback(true);
		}
	}

	@Override
	protected int getTotalIterationNumber() {
		// One pass over the file; processRow does not read iterationNumber.
		return 1;
	}

	private ApplicationBean applicationMgmt(String name, int counterRow) {
		ApplicationBean appBean = new ApplicationBean();
		appBean.setName(name);
		try {
			// checkAB is asked with only the name set. A BackendException is reported as a
			// non-unique name, and appBean then keeps the probe with no id, so the id check below
			// also reports it as not found.
			appBean = (ApplicationBean) dao.checkAB(appBean, false);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Application [" + name + "] not unique.", counterRow);
		}
		if (appBean.getId() == null || appBean.getId() < 1) {
			outWrite("Error.", counterRow);
			errorWrite("Application [" + name + "] not found.", counterRow);
			appBean = null;
		}
		return appBean;
	}

	private EntitlementBean sapRoleMgmt(String sap_role, String description, ApplicationBean appBean, int counterRow) {
		EntitlementDAO entDao = new EntitlementDAO(logger);
		entDao.setDAO(dao);

		EntitlementBean sapRole = new EntitlementBean();
		sapRole.setName(sap_role);
		// The role is looked up by name, role type, application id and family id 1, so the same
		// name under another application is a different role.
		sapRole.setType(EntitlementType.ITROLE.getCode());
		sapRole.setApplication_id(appBean.getId());
		sapRole.setEntitlementFamily_id(1L);

		try {
			sapRole = (EntitlementBean) entDao.checkAB(sapRole, false);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("SAP Role [" + sap_role + "] not unique.", counterRow);
			sapRole = null;
			return sapRole;
		}

		// A missing or non-positive id means no match. Only then is the description set, so an
		// existing role keeps its stored description.
		if (sapRole.getId() == null || sapRole.getId() < 1) {
			sapRole.setDescription(description);
			try {
				entDao.insertEntitlement(sapRole);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Error inserting SAP Role [" + sap_role + "].", counterRow);
				sapRole = null;
			}
		}
		return sapRole;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void transactionMgmt(String transaction, String description, ApplicationBean appBean, EntitlementBean sapRole, int counterRow) {
		TransactionDAO tDao = new TransactionDAO(logger);
		BeanList<TransactionBean> bl = null;
		tDao.setDAO(dao);
		TransactionBean tBean = new TransactionBean();
		tBean.setName(transaction);
		tBean.setApplication_id(appBean.getId());
		try {
			// Transactions are matched by name within the application; the description is applied
			// only when a new one is inserted.
			tBean = (TransactionBean) tDao.checkAB(tBean, false);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Transaction [" + transaction + "] not unique.", counterRow);
			return;
		}
		if (tBean.getId() == null || tBean.getId() < 1) {
			tBean.setDescription(description);
			try {
				tBean = (TransactionBean) tDao.insertAB(tBean);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Error inserting Transaction [" + transaction + "].", counterRow);
				return;
			}
		}

		// The DAO method takes a list, so the single transaction is wrapped. "Processed." is
		// written only after the link succeeds.
		bl = new BeanList<TransactionBean>();
		bl.add(tBean);
		SapRoleDAO sapRoleDao = new SapRoleDAO(logger);
		sapRoleDao.setDAO(dao);
		try {
			sapRoleDao.addTransactions(bl, sapRole);
			outWrite("Processed.", counterRow);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Error adding Transaction [" + transaction + "] to Entitlement [" + sapRole.getName() + "].", counterRow);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void authObjMgmt(String ao, String description, String aoField, String min, String max, ApplicationBean appBean,
			EntitlementBean sapRole, int counterRow) {

		SapRoleDAO sapDao = new SapRoleDAO(logger);
		sapDao.setDAO(dao);
		AuthObjBean aoBean = new AuthObjBean();
		aoBean.setName(ao);
		aoBean.setApplication_id(appBean.getId());
		// The description is set on the probe before the lookup, so a newly inserted authorization
		// object is stored with it.
		aoBean.setDescription(description);
		try {
			aoBean = (AuthObjBean) sapDao.checkAB(aoBean, false);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("AuthObject [" + ao + "] not unique.", counterRow);
			return;
		}
		if (aoBean.getId() == null || aoBean.getId() < 1) {
			try {
				aoBean = sapDao.insertAuthObject(aoBean);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Error inserting AuthObject [" + ao + "].", counterRow);
				return;
			}
		}

		BeanList<AuthObjBean> bl = new BeanList<AuthObjBean>();
		bl.add(aoBean);

		FieldBean fBean = new FieldBean();
		// With AO_FIELD blank, a null field is passed and any MIN and MAX cells are ignored;
		// otherwise MIN and MAX are passed as entered, without checking.
		if (aoField != null && !aoField.equals("")) {
			fBean.setName(aoField);
			fBean.setMinValue(min);
			fBean.setMaxValue(max);
		} else {
			fBean = null;
		}

		try {
			sapDao.addAuthObject(bl, sapRole, fBean);
			outWrite("Processed.", counterRow);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Error adding AuthObject [" + ao + "] to Entitlement [" + sapRole.getName() + "].", counterRow);
		}
	}

}
