/*
 * Deletes an account under a named account configuration for each spreadsheet row, as an ABatch
 * job using AccountDAO. After checking that both columns are filled, it rejects the configuration
 * named ideas, resolves the configuration and then the account within it, and refuses
 * configurations whose attr1 is set. It then calls deleteAccount followed by commit. Every failure
 * writes an error line and returns, and the finally block calls rollback on every exit.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveUserAccountAttributes extends ABatch {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft"+
			"\n5725-T18"+ "\n(C)Copyright Examplesoft Inc. 2014-2016."+ 
			"\nUS Government Users Restricted Rights - Use, duplication or"+
			"\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n";

	/**
	 * Sheet 1 headers: the configuration name and the account code within it.
	 */
	private static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
	private static String ACCOUNT_ID = "ACCOUNT_ID";

	@Override
	protected String getErrorFileName() {
		return "REMOVE_USER_ACCOUNT_ATTRIBUTES";
	}

	@Override
	protected String getOutputFileName() {
		return "REMOVE_USER_ACCOUNT_ATTRIBUTES";
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:
			columnName.add(ACCOUNT_CONFIGURATION_NAME);
			columnName.add(ACCOUNT_ID);
			break;
		}
		return columnName;
	}

	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
			throws BackendException {
		String pwdcgf_name = row.get(ACCOUNT_CONFIGURATION_NAME);
		String account_code = row.get(ACCOUNT_ID);
		
		//formal checks
		if(pwdcgf_name==null || pwdcgf_name.equals("")){
			errorWrite("Account configuration name missing.", counterRow);
			return;
		}
		// The configuration named ideas, in any letter case, is refused before any database
		// access.
		if(pwdcgf_name.equalsIgnoreCase("ideas")){
			errorWrite("Cannot valorize account attributes for account configuration " + pwdcgf_name, counterRow);
			return;
		}
		if(account_code==null || account_code.equals("")){
			errorWrite("Account code missing.", counterRow);
			return;
		}
		
		AccountDAO dao = new AccountDAO(logger);
		try{
			// The connection is opened only after the formal checks. From here on every return
			// falls through to the finally rollback, and commit is reached only after a successful
			// delete.
			dao.setConnection(true, dbUser, "batch", "BATCH",
					IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			PwdCfgBean pwdCfgBean = new PwdCfgBean();
			pwdCfgBean.setName(pwdcgf_name);
			try {
				pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Account configuration [" + pwdcgf_name +  "] not found.", counterRow);
				return;
			}
			
			// account configurations with attr1 set are not handled by this batch
			if(pwdCfgBean!=null && pwdCfgBean.getAttr1()!=null && pwdCfgBean.getAttr1().trim().length()>0){
				errorWrite("Cannot valorize account attributes for account configuration " + pwdCfgBean.getName(), counterRow);
				return;
			}
			
			AccountBean accountBean = new AccountBean();
			// The configuration id from the lookup above limits the account search, together with
			// the account code.
			accountBean.setPwdcfg_id(pwdCfgBean.getId());
			accountBean.setCode(account_code);
			try {
				accountBean = (AccountBean) dao.checkAB(accountBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Account " + account_code + " associated to account configuration " + pwdcgf_name + " not found.", counterRow);
				return;
			}
			
			try{
				dao.deleteAccount(accountBean);
			}catch(BackendException ex){
				// Error code 322 gets a specific message about applications tied to another
				// account; any other backend error gets the generic removal message.
				if(ex.getErrorCode()==322){
					logger.error(ex);
					errorWrite("Cannot remove account " + account_code + " because for the roles involved in the removal there is at least one application associated to another account.", counterRow);
					return;
				}
				logger.error(ex);
				errorWrite("Error removing account "+ account_code+" associated to account configuration "+pwdcgf_name, counterRow);
				return;
			}
			dao.commit();
		} catch (BackendException e) {
			throw e;
		} finally {
			dao.rollback(true);
		}
	}

	@Override
	protected int getTotalIterationNumber() {
		// A single pass over the sheet.
		return 1;
	}

}
