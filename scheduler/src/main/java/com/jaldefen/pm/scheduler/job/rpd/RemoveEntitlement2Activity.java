package com.jaldefen.pm.scheduler.job.rpd;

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
 * Nome Classe : RemoveEntitlement2Activity Classe utilizzata per
 * l'eliminazione dell'associazione delle entitlement all'activity
 */
public class RemoveEntitlement2Activity extends AddEntitlement2Activity {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	/**
	 * Base name of this job's error file.
	 */
	protected String getErrorFileName() {
		return "REMOVE_ENTITLEMENT_2_ACTIVITY"; //$NON-NLS-1$
	}

	/**
	 * Base name of this job's output file.
	 */
	protected String getOutputFileName() {
		return "REMOVE_ENTITLEMENT_2_ACTIVITY"; //$NON-NLS-1$
	}

	/**
	 * Manual run: sets JALDEFEN_HOME, a fixed realm and db user, and the JOB_OPERATION and
	 * BATCH_FILE properties, then runs the batch once. Exceptions are only logged.
	 */
	public void testProcessRow() {
		System.setProperty("JALDEFEN_HOME", "E:\\devel\\JBoss\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
		this.dbUser = "realm";
		this.realm = "demo";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", dbUser);
		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("103");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("REMOVE_TASK_PROFILE.xls");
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
	 * Esegue la disassociazione delle entitlement dall'activity
	 *         
	 * @param dao
	 *            DAO
	 * @param listPBean
	 *            lista di entitlement da disassociare
	 * @param tBean
	 *            Activity
	 * @param envBean
	 *            Ambiente
	 * @param counterRow
	 *            contatore delle righe
	 * @return true se la disassociazione e avvenuta correttamente
	 * @throws BackendException
	 */
	protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, int counterRow)
			throws BackendException {

		// Works through the caller's dao, so the removal joins that transaction. This method
		// neither commits nor rolls back.
		TaskDAO taskDao = new TaskDAO(logger);
		taskDao.setDAO(dao);
		// Only the first entitlement's name and application appear in the error message, even when
		// the list holds several.
		EntitlementBean pBean = (EntitlementBean) listPBean.get(0);
		try {
			// A failure is reported and returned as false rather than thrown.
			taskDao.removeProfile(listPBean, tBean, envBean, false);
			outWrite("Processed.", counterRow); //$NON-NLS-1$ 
			return true;
		} catch (BackendException e) {
			outWrite("Error.", counterRow); //$NON-NLS-1$
			errorWrite("Error removing Permission [" + pBean.getName() + "] of Application [" + pBean.getApplication_name() + "] to Activity [" + tBean.getName() + "].", counterRow); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return false;
		}
	}

	/**
	 * The input is read in a single pass.
	 */
	protected int getTotalIterationNumber() {
		return 1;
	}

}
