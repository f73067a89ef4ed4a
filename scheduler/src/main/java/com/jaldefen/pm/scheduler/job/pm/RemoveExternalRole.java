/*
 * Batch job that deletes one external role for each row of the first spreadsheet sheet. processRow
 * reads the columns named by getTemplate, lets EXTERNAL_REF take the place of NAME, and validates
 * with formalChecks. It then builds a probe EntitlementBean either by code or by name or external
 * ref, type, application and permission type. checkAB resolves the probe, and deleteExternalRole
 * runs only when the result has a positive id. Each row commits on success and the finally block
 * always rolls back, so early returns end without a commit; row problems go to the error output,
 * other BackendExceptions are reported and rethrown.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveExternalRole extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18" + "\n(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	@Override
	protected String getErrorFileName() {
		return "REM_EXTERNAL_ROLE";
	}
	
	@Override
	protected String getOutputFileName() {
		return "REM_EXTERNAL_ROLE"; 
	} 

	private static String NAME="NAME";
	private static String CODE="CODE";
	private static String TYPE="TYPE";
	private static String PERMISSION_TYPE="PERMISSION_TYPE";
	private static String APPLICATION="APPLICATION";	
	private static String EXTERNAL_REF="EXTERNAL_REF";
	
	/**
	 * Only sheet 1 has columns; any other sheet number gets an empty list.
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName=new ArrayList<String>();
		switch(sheetNumber) {
		case 1:
			columnName.add(NAME);
			columnName.add(CODE);
			columnName.add(TYPE);
			columnName.add(PERMISSION_TYPE);
			columnName.add(APPLICATION);
			columnName.add(EXTERNAL_REF);			
			break;
		}
		return columnName;
	}
	
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		String name=row.get(NAME); 
		String code=row.get(CODE); 
		String type=row.get(TYPE); 
		String permission_type=row.get(PERMISSION_TYPE);
		String application=row.get(APPLICATION);
		String external_ref=row.get(EXTERNAL_REF);
		
		// A non-empty EXTERNAL_REF replaces the name, so validation and messages show the external
		// ref and the lookup matches on the external-ref field instead of the name.
		if ((external_ref != null) && (!external_ref.equals(""))){
			name = external_ref;
		}
		
		if (!formalChecks(name, code, type, application, permission_type, counterRow)) {
			return;
		}
		
		
		ExternalRoleDAO dao=new ExternalRoleDAO(logger);
		
		try {
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			EntitlementBean eBean = new EntitlementBean();
			// Without a code the role is matched on name or external ref, type, application and
			// permission type; with a code only the code is set.
			if ((code == null) || (code.equals(""))){
				Long typeLong=getExternalType(type);
				// formalChecks already rejects an unresolvable type, so after it passes this is
				// null only when a code was given.
				if (typeLong == null) {
					return;
				}
				if (external_ref != null && !external_ref.equals("")){
					eBean.setExternalRef(name);
				}
				else {
					eBean.setName(name);
				}
				eBean.setType(typeLong);
				eBean.setApplication_name(application); 
				// Permission type is required only for lookups without a code, and formalChecks
				// does not check it, so this is where a missing value is reported.
				if ((permission_type == null) || (permission_type.equals("")))  {
					errorWrite("Error. Permission_Type field empty. External Role [" + name + "] needs the Permission_Type.", counterRow);
					return;
				}
				eBean.setFunctionalityType_name(permission_type);
			}
			else {
				eBean.setCode(code);
			}

			try {
				// Any exception from the lookup is reported as a non-unique role.
				eBean = (EntitlementBean) dao.checkAB(eBean, false);
			}
			catch (Exception e) {
				errorWrite("External role [" + name + "] " + code + " not unique.", counterRow);
				return;
			}
			// A null or non-positive id means no match, e.g. an id of 0 is reported as not found.
			if ((eBean.getId() == null) || (eBean.getId() <= 0))  {
				errorWrite("External role [" + name + "] " + code + " Type ["+type+"] not found.", counterRow);
				return;
			}
			try {
				// Any exception from the delete is reported for the row and skips the commit.
				dao.deleteExternalRole(eBean);
			}
			catch (Exception e) {
				errorWrite("Error removing External role [" + name + "] " + code + " Type ["+type+"] . " + e, counterRow);
				return;
			}
			dao.commit();
		} catch (BackendException ex) {
			errorWrite("Error removing External role: " + ex, counterRow);
			throw ex;
		} 
		finally {
			dao.rollback(true);
		}
	}
	
	/**
	 * Resolves by the string overload first, then as a numeric code, but accepts only code 1 or a
	 * negative code: e.g. 1 and -2 pass, while 0 and 2 return null.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		if (eType == null) {
			return null;
		}
		// only type code 1 or negative type codes are accepted
		if ( eType.getCode().longValue() != 1L && eType.getCode() > -1 )
			return null;
		return eType.getCode();
	}

	/**
	 * Only when no code is given must a name or external ref, a resolvable type and an application
	 * be present; with a code every row passes. Errors here go only to the error output.
	 */
	private boolean formalChecks(String entName, String entCode,String entType,String application,String permission_type,  int counterRow) {
		if ((entCode == null) || (entCode.equals(""))) {
			if ((entName == null) || (entName.equals(""))) {
				errorWrite("Error. External role Name or External Ref missing.", counterRow);
				return false;
			}
			if ((entType == null) || (entType.equals(""))) {
				errorWrite("Error. External role Type missing.", counterRow);
				return false;
			}
			Long longType=getExternalType(entType);
			if (longType == null) {
				errorWrite("External role type MALFORMED: " + entType + " is not a valid Type.", counterRow);
				return false;
			}
			if ((application == null) || (application.equals(""))) {
				errorWrite("Error. Application missing.", counterRow);
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}
}
