/*
 * Reverses the link between risk entitlements and activities that the superclass creates. Only the
 * final step of each row is replaced, so the reading and lookups come from the superclass.
 * executeLastAction receives the caller's DAO, entitlement list, task and environment and removes
 * the entitlements from that task through a TaskDAO that shares the caller's connection. It
 * returns true when the removal succeeds and false after writing the error. testProcessRow runs
 * the job locally with a fixed operation code and input file.
 */
package com.jaldefen.pm.scheduler.job.ccs;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class removes a Risk Entitlement to Activity association starting from
 * an input file.
 */
public class RemoveRiskEntitlementFromActivity extends AddRiskEntitlement2Activity {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	@Override
	protected String getErrorFileName() {
		return "REMOVE_RISKENTITLEMENT_FROM_ACTIVITY";
	}

	@Override
	protected String getOutputFileName() {
		return "REMOVE_RISKENTITLEMENT_FROM_ACTIVITY";
	}

	@Override
	protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, int counterRow)
			throws BackendException {
		TaskDAO taskDao = new TaskDAO(logger);
		taskDao.setDAO(dao);
		// The first entitlement is taken before the try block, only to name it in the error
		// message, so an empty list fails here rather than being reported as a row error.
		EntitlementBean pBean = listPBean.get(0);
		try {
			// setDAO above makes this removal run in the caller's connection, so committing or
			// rolling back is left to the caller.
			taskDao.removeProfile(listPBean, tBean, envBean, false);
			outWrite("Processed.", counterRow);
			return true;
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Error removing SAP Authorization [" + pBean.getName() + "] of SAP System [" + pBean.getApplication_name() + "] from Activity ["
					+ tBean.getName() + "].", counterRow);
			// BackendException is reported and turned into false rather than thrown, so the caller
			// continues; other exceptions still propagate.
			return false;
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
		System.setProperty("JALDEFEN_HOME", "C:/Workspace/JBOSS/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/");
		dbUser = "realm";
		realm = "samplerealm";

		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", "CCS");

		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("212");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		// It reads the same workbook layout that the superclass job uses.
		file.setValue("AddRiskEntitlement2Activity.xls");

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
