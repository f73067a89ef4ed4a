/*
 * Deletes permission-type entitlements marked as risk entitlements, reading each one's name and
 * application from a spreadsheet row. processRow checks the cells, resolves the application, finds
 * the entitlement within it and deletes it, committing only after a successful delete. Missing
 * cells, lookup failures and delete errors go to the error file. An entitlement that is not found
 * is reported in the output file instead. testProcessRow configures paths, a database user, a
 * realm and job properties, and then runs the whole batch through execute.
 */
package com.jaldefen.pm.scheduler.job.ccs;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.CmdHome;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * This class reads a file and invokes dao methods to remove a Risk Entitlement
 * </p>
 */
public class RemoveRiskEntitlement extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Column names; DESCRIPTION is part of the template, but processRow never reads it.
	 */
	private static String NAME = "NAME";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String SAP_SYSTEM = "SAP_SYSTEM";

	@Override
	protected String getErrorFileName() {
		return "REM_RISK_ENTITLEMENT";
	}

	@Override
	protected String getOutputFileName() {
		return "REM_RISK_ENTITLEMENT";
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();

		switch (sheetNumber) {
		case 1:
			columnName.add(NAME);
			columnName.add(DESCRIPTION);
			columnName.add(SAP_SYSTEM);
			break;

		default:
		}

		return columnName;
	}

	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		String name = row.get(NAME);
		String application = row.get(SAP_SYSTEM);

		// Validation errors go only to the error file, with no output line, and are written before
		// any connection is opened.
		if (name == null || name.equals("")) {
			errorWrite("SAP Authorization Name missing.", counterRow);
			return;
		}

		if (application == null || application.equals("")) {
			errorWrite("Sap System missing.", counterRow);
			return;
		}

		EntitlementDAO dao = new EntitlementDAO(logger);
		try {
			dao.setConnection(true, dbUser, "batch", "BATCH","AccessRiskControls4Sap");
			ApplicationBean appBean = new ApplicationBean();
			appBean.setName(application);
			try {
				// The application is resolved through the entitlement DAO's checkAB using only its
				// name; an exception there is reported as a non-unique name.
				appBean = (ApplicationBean) dao.checkAB(appBean, false);
			} catch (BackendException e) {
				errorWrite("Sap System [" + application + "] not unique.", counterRow);
				return;
			}
			if (appBean.getId() == null || appBean.getId() < 1) {
				errorWrite("Sap System [" + application + "] not found. SAP Authorization [" + name
						+ "] needs an existing Sap System.", counterRow);
				appBean = null;
				return;
			}

			EntitlementBean eBean = new EntitlementBean();
			// The lookup matches the type, name, application id and the "RISK_ENTITLEMENT"
			// functionality type, so an entitlement with the same name but another type is never
			// deleted.
			eBean.setType(EntitlementType.PERMISSION.getCode());
			eBean.setName(name);
			eBean.setApplication_id(appBean.getId());
			eBean.setFunctionalityType_name("RISK_ENTITLEMENT");

			try {
				// Any exception, not only BackendException, is treated as a non-unique name.
				eBean = (EntitlementBean) dao.checkAB(eBean, false);
			} catch (Exception e) {
				errorWrite("SAP Authorization [" + name + "] not unique.", counterRow);
				return;
			}

			// Not finding the entitlement counts as an outcome, not an error, so it goes to the
			// output file. Returning skips commit, and nothing has changed.
			if (eBean.getId() == null || eBean.getId() <= 0) {
				outWrite("SAP Authorization [" + name + "] not found.", counterRow);
				return;
			}

			try {
				dao.deleteEntitlement(eBean);
				outWrite("SAP Authorization [" + name + "] removed.", counterRow);
			} catch (Exception e) {
				// A failed delete returns before commit, and the finally block rolls back whatever
				// the delete had done.
				errorWrite("Error removing SAP Authorization [" + name + "].", counterRow);
				return;
			}

			dao.commit();
		} catch (BackendException e) {
			throw e;
		} finally {
			// Always runs, so every early return inside the try block ends with a rollback.
			dao.rollback(true);
		}
	}

	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}

	/**
	 * test method
	 */
	public void testProcessRow() {
		// Registers configuration files for two named configurations and sets the home property
		// before the job runs; setJobProperties must be called before execute.
		CmdHome.setCmdHome(
				"E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/accessgovernancecore/backend/agc.hiber.cfg.xml", "ACCESSGOVERNANCECORE");
		CmdHome.setCmdHome(
				"E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/accessriskcontrols4sap/backend/agc4sap.hiber.cfg.xml",
				"CCS");
		System.setProperty("JALDEFEN_HOME", "E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/");
		dbUser = "ccs";
		realm = "samplerealm";

		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", "CCS");

		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("211");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("RemoveRiskEntitlement.xls");

		jobProperties.add(oper);
		jobProperties.add(file);
		try {
			setJobProperties(jobProperties);
			execute(schedulerProperties, new StopProcess());
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
