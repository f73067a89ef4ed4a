/*
 * Links remediations to risks from the rows of sheet 1 in a single pass. For each row, processRow
 * first checks the sheet's headers and aborts on a mismatch. It then finds the remediation by name
 * and code or inserts it, resolves the environment by name or falls back to the working one, finds
 * the risk by name in that environment, and adds the remediation to it. RemediationDAO is the one
 * DAO given a connection; EnvironmentDAO and RiskDAO are chained to it. The row commits only after
 * the link succeeds.
 */
package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.RemediationDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RemediationBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class RemediationsRisk extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Header names of the sheet's columns, used both to build the template and to key each row
	 * map.
	 */
	private static String REMEDIATION = "REMEDIATION";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String EXT_DESCR = "EXT_DESCR";
	private static String CODE = "CODE";
	private static String RISK_NAME = "RISK_NAME";
	private static String ENVIRONMENT = "ENVIRONMENT";

	@Override
	protected String getErrorFileName() {
		return "REMEDIATIONS_RISK";
	}

	@Override
	protected String getOutputFileName() {
		return "REMEDIATIONS_RISK";
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 defines columns; any other sheet number yields an empty list.
		switch (sheetNumber) {
		case 1:
			columnName.add(REMEDIATION);
			columnName.add(CODE);
			columnName.add(DESCRIPTION);
			columnName.add(EXT_DESCR);
			columnName.add(RISK_NAME);
			columnName.add(ENVIRONMENT);
			break;
		}
		return columnName;
	}
	
	/**
	 * @parameters
	 * realm: demo
	 * dbuser: realm_demo
	 * JOB_OPERATION: 107
	 * BATCH_FILE: REMEDIATIONS_RISK.xls
	 */
	public void testProcessRow() {
		// Sets up the inputs a scheduler run would pass (realm, database user, operation and batch
		// file name) and runs the batch through execute; any exception is only logged.
		System.setProperty("JALDEFEN_HOME",
		"E:\\devel\\JBoss\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
		dbUser ="realm_demo";
		realm="demo";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("realm", realm);
		schedulerProperties.put("dbuser", dbUser);
		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("107");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("REMEDIATIONS_RISK.xls");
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
		// Headers are checked on every row, not once; a mismatch writes the expected names with
		// row -1 and throws, which ends processing instead of skipping the row.
		if (!xlsUtil.checkColumnSheet((ArrayList<String>) getTemplate(1), 1))
        {
            outWrite("Error." , counterRow);
            errorWrite("Error during xls parsing: column name is not valid for sheet 1", -1);
            errorWrite("The expected column names are: " + getTemplate(1).toString(), -1);
            errorWrite("Batch execution aborted.", -1);
           
            throw new BackendException();
        }
		
		String remediation = null;
		String description = null;
		String extDescr = null;
		String code = null;
		String riskName = null;
		String environment = null;

		remediation = row.get(REMEDIATION);
		code = row.get(CODE);
		description = row.get(DESCRIPTION);
		extDescr = row.get(EXT_DESCR);
		riskName = row.get(RISK_NAME);
		environment = row.get(ENVIRONMENT);

		// Missing required fields write only an error line, without the "Error." output line that
		// later failures also add.
		if (remediation == null || remediation.equals("")) {
			errorWrite("Remediation name missing.", counterRow);
			return;
		}

		if (code == null || code.equals("")) {
			errorWrite("Remediation code missing.", counterRow);
			return;
		}
		
		if (riskName == null || riskName.equals("")) {
			errorWrite("Risk name missing.", counterRow);
			return;
		}
		
		RemediationDAO remDao = new RemediationDAO( logger);
		try 
		{
			remDao.setConnection(true, dbUser, "batch",
					"BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			// REMEDIATION
			RemediationBean remediationBean = new RemediationBean();
			// Name and code together identify the remediation; an exception from the lookup is
			// reported as a non-unique match.
			remediationBean.setName(remediation);
			remediationBean.setCode(code);
			try {
				remediationBean = (RemediationBean) remDao.checkAB(remediationBean, false);
			} catch (Exception e) {
				errorWrite("Remediation ["
						+ remediation + "] " + code + " not unique.", counterRow);
				return;
			}

			if (remediationBean.getId() == null
					|| remediationBean.getId() < 1L) {
				// Description and extended description are set only on insert; an existing
				// remediation found by the lookup keeps its own text.
				remediationBean.setDescription(description);
				remediationBean.setDescription1(extDescr);
				try {
					remediationBean = remDao.insertRemediation(remediationBean);
				} catch (Exception e) {
					errorWrite("Error inserting Remediation ["
							+ remediation + "] "+ code, counterRow);
					return;
				}
			}

			EnvironmentDAO envDao= null;
			envDao = new EnvironmentDAO(logger);
			// envDao, and riskDao below, are chained to remDao with setDAO; only remDao is
			// connected, committed and rolled back.
			envDao.setDAO(remDao);

			EnvironmentBean envBean = new EnvironmentBean();
			// A named environment is matched by name; a blank one falls back to the environment
			// whose working value is 1.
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
				errorWrite("Environment [" + environment + "] not found.",
						counterRow);
				return;
			}
			
			// RISK
			RiskDAO riskDao = new RiskDAO(logger);
			riskDao.setDAO(envDao);

			RiskBean riskBean = new RiskBean();
			riskBean.setName(riskName);
			riskBean.setEnvironment_id(envBean.getId());
			// This lookup has no try of its own: a BackendException propagates out through the
			// outer rethrow.
			riskBean = (RiskBean) riskDao.checkAB(riskBean, false);
			if (riskBean.getId() == null || riskBean.getId() < 1L) {
				outWrite("Error.", counterRow);
				errorWrite("Risk [" + riskName + "] not found.",
						counterRow);
				return;
			}

			//LINK REMEDIATION TO RISK
			BeanList<RemediationBean> blRem = new BeanList<RemediationBean>();
			// addRemediation takes a list, so the single remediation is wrapped in a one-element
			// BeanList.
			blRem.add(remediationBean);
			try {
				riskDao.addRemediation(blRem, riskBean, envBean);
			} catch (Exception e) {
				outWrite("Error.", counterRow);
				errorWrite("Error adding Remediation [" + remediation + "] to Risk [" + riskName + "]", counterRow);
				return;
			}
			// The remediation inserted above is committed only here; any return after the insert
			// skips this commit and reaches rollback(true) in finally.
			remDao.commit();
		}catch (BackendException e){
			throw e;
		}finally 
		{
			remDao.rollback(true);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTotalIterationNumber()
	 */
	@Override
	protected int getTotalIterationNumber() {
		// A single pass: each row is processed once.
		return 1;
	}
}
