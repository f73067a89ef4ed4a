/*
 * Deletes users listed in a spreadsheet, one per row, as an ABatch job. processRow requires a
 * code, a name and a surname, looks the user up through PersonDAO, deletes it and commits. It
 * writes "Error." plus a reason, or "Processed.", for the row, and a rollback runs in the finally
 * block on every exit.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.PersonDAO;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveUser extends ABatch {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft"+
			"\n5725-T18"+ "\n(C)Copyright Examplesoft Inc. 2014-2016."+ 
			"\nUS Government Users Restricted Rights - Use, duplication or"+
			"\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n";

	
	/**
	 * Sheet 1 column headers, used as keys into the row map.
	 */
	private static String CODE = "CODE";
	private static String NAME = "NAME";
	private static String SURNAME = "SURNAME";
	private static String SEX = "SEX";
	private static String OU = "OU";
	
	@Override
	protected String getErrorFileName() {
		return "REM_USER";
	}

	@Override
	protected String getOutputFileName() {
		return "REM_USER";
	}
	
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:
			columnName.add(CODE);
			columnName.add(NAME);
			columnName.add(SURNAME);
			columnName.add(SEX);
			columnName.add(OU);
			break;
		}
		return columnName;
	}

	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
			throws BackendException {
		String code = row.get(CODE);
		String name = row.get(NAME);
		String surname = row.get(SURNAME);
		
		
		
		//formal checks
		
		PersonDAO dao = new PersonDAO(logger);
		// The formal checks sit inside the try, so their early returns also reach the finally
		// rollback, even though setConnection has not run yet.
		try{
			if(code==null || code.equals("")){
				outWrite("Error.", counterRow);
				errorWrite("User code missing.", counterRow);
				return;
			}
			
			if(name==null || name.equals("")){
				outWrite("Error.", counterRow);
				errorWrite("User name missing.", counterRow);
				return;
			}
			
			if(surname==null || surname.equals("")){
				outWrite("Error.", counterRow);
				errorWrite("User surname missing.", counterRow);
				return;
			}
			
			dao.setConnection(true, dbUser, "batch", "BATCH",
					IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			UserBean userBean = new UserBean();
			userBean.setCode(code);
			userBean.setName(name);
			userBean.setSurname(surname);
			
			try {
				// An exception here is reported as a non-unique code, while a result with no id or
				// an id below 1 is reported as not found by the check below.
				userBean = (UserBean) dao.checkAB(userBean, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("User code not unique.", counterRow);
				return;
			}
			
			if(userBean.getId()==null || userBean.getId()<1){
				outWrite("Error.", counterRow);
				errorWrite("User [" + code +  "] not found. ", counterRow);
				return;
			}
			
			try {
				// The user is deleted with the argument "1" and the row is marked processed. If
				// the delete fails, the row gets an error and returns before commit, so only the
				// finally rollback runs.
				dao.delete(userBean, "1");
				outWrite("Processed. ", counterRow);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Error removing User [" + code +  "].", counterRow);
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
