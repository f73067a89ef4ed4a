/*
 * Loads activities from sheet 1 into an environment's task hierarchy in two passes over the rows.
 * Pass 1 (firstCicle) silently skips bad rows and codes that already exist. It inserts each new
 * activity under its named parent, under the root activity (id 1) when no parent code is given, or
 * under a "-undefined-" placeholder when the parent is not found. Pass 2 (secondCicle) reports row
 * errors, moves each activity under its parent, and calls deleteUndefined to drop the placeholder
 * once it has at most one child. Each row uses its own TaskDAO, linked to an EnvironmentDAO, and
 * commits only after all its steps succeed.
 */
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

public class InsertActivity extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Header names of the sheet's columns; they build the expected template and also key each row
	 * map, so renaming one changes what the sheet must contain.
	 */
	private static String ACTIVITY_CODE = "CODE";
	private static String ACTIVITY_NAME = "ACTIVITY";
	private static String ENVIRONMENT = "ENVIRONMENT";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String PARENT_CODE = "PARENT_CODE";

	@Override
	protected String getErrorFileName() {
		// The error file and the output file share this same base name.
		return "INSERT_ACTIVITY";
	}

	@Override
	protected String getOutputFileName() {
		return "INSERT_ACTIVITY";
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 defines columns; any other sheet number yields an empty list.
		switch (sheetNumber) {
		case 1:
			columnName.add(ACTIVITY_CODE);
			columnName.add(ACTIVITY_NAME);
			columnName.add(ENVIRONMENT);
			columnName.add(DESCRIPTION);
			columnName.add(PARENT_CODE);
			break;
		}
		return columnName;
	}
	
	/**
	 * @parameters:
	 * realm: samplerealm
	 * dbuser: realm
	 * JOB_OPERATION: 105
	 * BATCH_FILE: INSERT_ACTIVITY.xls
	 */
	public void testProcessRow() {
		// Sets up the inputs a scheduler run would pass (realm, database user, operation and batch
		// file name) and runs the whole batch through execute; any exception is only logged.
		System.setProperty("JALDEFEN_HOME",
		"C:\\ExampleVendor\\JBOSS\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
		dbUser ="realm";
		realm="samplerealm";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", dbUser);
		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("105");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("INSERT_ACTIVITY.xls");
		jobProperties.add(oper);
		jobProperties.add(file);
		try {
			setJobProperties(jobProperties);
			execute(schedulerProperties, new StopProcess());
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		// Iteration 1 goes to the insert pass; every other value, which with
		// getTotalIterationNumber returning 2 means the second pass, goes to the repositioning
		// pass.
		if(iterationNumber==1){
			firstCicle(counterRow, row, xlsUtil);
		}else{
			secondCicle(counterRow, row, xlsUtil);
		}
	}

	private void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
		
		String activityName = null ;
		String activityCode = null ;
		String environment = null ;
		String description = null ;
		String parentCode = null ;
		
		activityCode = row.get(ACTIVITY_CODE);
		activityName = row.get(ACTIVITY_NAME);		
		// A missing name or code ends the row with no output in this pass; the second pass writes
		// the error for the same row, so each message appears once.
		if (activityName == null || activityName.equals("")) {
			return;
		}
		
		if (activityCode == null || activityCode.equals("")) {
			return;
		}
		
		environment = row.get(ENVIRONMENT);
		description = row.get(DESCRIPTION);
		parentCode = row.get(PARENT_CODE);
		
		TaskDAO taskDao = null;
		try {
			// Only taskDao gets setConnection, commit and rollback; envDao is attached to it with
			// setDAO rather than opening its own connection.
			taskDao = new TaskDAO( logger);
			taskDao.setConnection(true, dbUser, "batch",
			"BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			EnvironmentDAO envDao= new EnvironmentDAO( logger);
			envDao.setDAO(taskDao);
			EnvironmentBean envBean = new EnvironmentBean();
			// A named environment is matched by name; a blank one falls back to the environment
			// whose working value is 1.
			if (environment != null && !environment.equals("")) {
				envBean.setName(environment);
			} else {
				envBean.setWorking(1L);
			}
			try {
				// A lookup exception, which the second pass reports as a non-unique environment,
				// ends the row silently, as does a null or non-positive id below.
				envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
			} catch (Exception e) {
				return;
			}
			if (envBean.getId() == null || envBean.getId() < 1L) {
				return;
			}
			
			TaskBean activity = new TaskBean();
			activity.setEnvironment_id(envBean.getId());
			activity.setCode(activityCode);
			try {
				activity = (TaskBean) taskDao.checkAB(activity, false);
			} catch (Exception e) {
				return;
			}
			// An activity with this code already exists in the environment, so it is not inserted
			// again; running the sheet again does not insert it a second time.
			if (activity.getId() != null && activity.getId() > 0L) {
				return;
			}	
			TaskBean root = null;			
			// without a parent code, use the root activity (id = 1)
			TaskBean rootParentActivity = new TaskBean();
			if (parentCode != null && !parentCode.equals("")) {
				rootParentActivity.setCode(parentCode);
			} else {
				rootParentActivity.setId(1L);
			}
			rootParentActivity.setEnvironment_id(envBean.getId());
			
			// This lookup has no try of its own: a BackendException here skips the commit and
			// propagates out through the outer rethrow.
			rootParentActivity = (TaskBean) taskDao.checkAB(rootParentActivity, false);
			
			if (rootParentActivity.getId() == null || rootParentActivity.getId() < 1L) {
				// Root (id 1) is fetched only so it can serve as the placeholder's parent if the
				// placeholder has to be created.
				root = new TaskBean();
				root.setId(1L);
				root.setEnvironment_id(envBean.getId());
				root = (TaskBean) taskDao.checkAB(root, false);
				
				// parent not found: use an -undefined- activity under the root, creating it if missing
				
				rootParentActivity.setName("-undefined-");
				rootParentActivity.setCode("-undefined-");
				rootParentActivity.setEnvironment_id(envBean.getId());
				// The placeholder is looked up by code and name in this environment and created
				// under root only when absent, so later rows with missing parents reuse the same
				// one.
				rootParentActivity = (TaskBean) taskDao.checkAB(rootParentActivity, false);
				
				if (rootParentActivity.getId() == null || rootParentActivity.getId() < 1L) {
					try {
						rootParentActivity = taskDao.insertTask(
								rootParentActivity, root, envBean,  null);
					} catch (BackendException e) {
						logger.error(e);
						// Failing to create the placeholder ends the row before the activity
						// itself is inserted, so the commit is never reached.
						errorWrite("Error inserting Activity [ -undefined- ].", counterRow);
						return;
					}
				}
			}

			// activity is the bean returned by the lookup above; the row's name and description
			// are set on it before it is inserted under rootParentActivity.
			activity.setName(activityName);
			activity.setDescription(description);
			
			try {
				taskDao.insertTask(activity, rootParentActivity, envBean,  null);
			} catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error inserting Activity [" + activityName
						+ "].", counterRow);
				return;
			} 
			
			// Commit is reached only when every step succeeded; each return above skips it and
			// goes straight to the rollback(true) call in finally.
			taskDao.commit();		
		} catch (BackendException e) {
			throw e;
		} finally {
			taskDao.rollback(true);
		}
		
	}
	
	private void secondCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
		String activityName = null ;
		String activityCode = null ;
		String parentCode = null ;
		String environment = null ;
		
		parentCode = row.get(PARENT_CODE);
		environment = row.get(ENVIRONMENT);
		activityName = row.get(ACTIVITY_NAME);
		activityCode = row.get(ACTIVITY_CODE);
		
		// Unlike the first pass, this pass writes an "Error." output line and an error message for
		// every row it skips.
		if (activityName == null || activityName.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Activity name missing.", counterRow);
			return;
		}
		
		if (activityCode == null || activityCode.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Activity code missing.", counterRow);
			return;
		}
		
		TaskDAO taskDao = null;
		try {
			
			taskDao = new TaskDAO( logger);
			taskDao.setConnection(true, dbUser, "batch",
			"BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			EnvironmentDAO envDao= new EnvironmentDAO( logger);
			envDao.setDAO(taskDao);
			EnvironmentBean envBean = new EnvironmentBean();
			if (environment != null && !environment.equals("")) {
				envBean.setName(environment);
			} else {
				envBean.setWorking(1L);
			}
			try {
				envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
			} catch (Exception e) {
				outWrite("Error.", counterRow);
				errorWrite("Environment [" + environment + "] not unique.", counterRow);
				return;
			}
			if (envBean.getId() == null || envBean.getId() < 1L) {
				outWrite("Error.", counterRow);
				errorWrite("Environment [" + environment + "] not found.", counterRow);
				return;
			}
			
			// TASK PARENT
			TaskBean parent = new TaskBean();
			parent.setEnvironment_id(envBean.getId());
			// without a parent code, use the root activity (id = 1)
			if (parentCode != null && !parentCode.equals("")) {
				parent.setCode(parentCode);
			} else {
				parent.setId(1L);
			}
			
			try {
				parent = (TaskBean) taskDao.checkAB(parent, false);
				if (parent.getId() == null || parent.getId() < 1L) {
					outWrite("Error.", counterRow);
					errorWrite("Parent Activity [" + parentCode + "] not found.", counterRow);						
					return;
				}
			} catch (Exception e) {
				outWrite("Error.", counterRow);
				errorWrite("Parent Activity [" + parentCode + "] is not unique.", counterRow);
				return;
			}

			
			
			// TASK
			TaskBean activity = new TaskBean();
			activity.setCode(activityCode);
			activity.setEnvironment_id(envBean.getId());
			try {
				activity = (TaskBean) taskDao.checkAB(activity, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Activity [" + activityName + "] is not unique.", counterRow);
				return;
			}
			// The activity must already exist, normally inserted by the first pass; this pass
			// never inserts an activity.
			if (activity.getId() == null || activity.getId() < 1L) {
				outWrite("Error.", counterRow);
				errorWrite("Activity [" + activityName + "] not found.", counterRow);						
				return ;
				}// the existing activity must have the same name
				// The comparison is exact and case-sensitive, e.g. an existing "Audit" against a
				// row's "audit" skips the row.
				if(!activity.getName().equals(activityName)){
					outWrite("Error.", counterRow);
					errorWrite("An Activity with the code [" + activityCode + "] is already present with a different name. Row skipped.", counterRow);					
					return;
				}
				
				try {
					// updateTask places the existing activity under the resolved parent, which is
					// how an activity parked under "-undefined-" in the first pass reaches its
					// real parent.
					taskDao.updateTask(activity, parent, envBean);
				} catch (Exception e) {
					logger.error(e);
					outWrite("Error.", counterRow);
					errorWrite("Error in Activity["+activityCode+"] hierarchy positioning.", counterRow);
				return;
			}
			outWrite("Processed.", counterRow);
			// the activity has been positioned so we can check if
			// an undefined activity exists and in that case remove it
			
			deleteUndefined(counterRow, envBean, taskDao);
			
			taskDao.commit();
		} catch (BackendException e) {
			throw e;
		} finally {
			taskDao.rollback(true);
		}
	}
	
	/**
	 * Deletes the -undefined- activity of the environment unless it still has more than one child.
	 * @param counterRow
	 * @param envBean
	 * @param taskDao
	 */
	private void deleteUndefined(int counterRow, EnvironmentBean envBean, TaskDAO taskDao) {
		TaskBean free = new TaskBean();
		free.setCode("-undefined-");
		free.setName("-undefined-");
		free.setEnvironment_id(envBean.getId());
		try {
			// The placeholder is found by both code and name; no match (null or non-positive id)
			// means there is nothing to delete.
			free = (TaskBean) taskDao.checkAB(free, false);
		} catch (BackendException e) {
			logger.error(e);
			errorWrite("Activity -undefined- is not unique.", counterRow);
			return;
		}
		if (free.getId() == null || free.getId() < 1L) {
			return;
		}
		BeanList bl;
		try {
			bl = taskDao.findTaskChildren(free, envBean,  null, null);
			// A null list or one with 0 or 1 children falls through to deletion; e.g. 2 remaining
			// children keep the placeholder in place.
			if (bl != null && bl.size() > 1) {
				return;
			}
		} catch (BackendException e) {
			logger.error(e);
			errorWrite("Warning. Error finding children for Activity -undefined-, Environment " + envBean.getName(), counterRow);
			return;
		}
		try {
			// A failed delete only writes a warning and returns normally to the caller.
			taskDao.deleteTask(free, envBean, false);
		} catch (BackendException e) {
			logger.error(e);
			errorWrite("Warning. Error removing Activity -undefined- for the Environment " + envBean.getName(), counterRow);
			return;
		}
		
	}

	
	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTotalIterationNumber()
	 */
	@Override
	protected int getTotalIterationNumber() {
		// Returning 2 gives the second pass a chance to find parents that the first pass inserted
		// only after their children's rows were handled.
		return 2;
	}
}
