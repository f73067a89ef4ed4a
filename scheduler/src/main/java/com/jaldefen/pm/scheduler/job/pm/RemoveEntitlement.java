/*
 * Deletes the entitlements described by spreadsheet rows, one row at a time in a single pass. Each
 * row is validated by formalChecks. An EntitlementBean probe is then filled either with the code
 * alone or with name, resolved type, application and permission type, looked up with checkAB and
 * deleted through the same EntitlementDAO. That DAO is committed on success and rolled back in
 * finally.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveEntitlement extends ABatch{

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM"
            + "\n5725-T18"
            + "\n(C)Copyright IBM Corp. 2014-2016."
            + "\nUS Government Users Restricted Rights - Use, duplication or"
            + "\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
            + "\n\n";
	
	
    /**
     * Column headers of sheet 1; processRow reads NAME, CODE, TYPE, PERMISSION_TYPE and
     * APPLICATION.
     */
    private static String NAME = "NAME";
    private static String CODE = "CODE";
    private static String DESCRIPTION = "DESCRIPTION";
    private static String TYPE = "TYPE";
    private static String PERMISSION_TYPE = "PERMISSION_TYPE";
    private static String APPLICATION = "APPLICATION";
    private static String PARENT_NAME = "PARENT_NAME";
    private static String PARENT_CODE = "PARENT_CODE";
    private static String PARENT_TYPE = "PARENT_TYPE";
    private static String PARENT_APPLICATION = "PARENT_APPLICATION";
    
	@Override
	protected String getErrorFileName(){
		return "REM_ENTITLEMENT";
	}
	@Override
	protected String getOutputFileName(){
		return "REM_ENTITLEMENT";
	}
	/**
	 * Only sheet 1 has columns; any other sheet number gets an empty list.
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
	
		switch(sheetNumber){
			case 1:
				
				columnName.add(NAME);
				columnName.add(CODE);
				columnName.add(DESCRIPTION);
				columnName.add(TYPE);
				columnName.add(PERMISSION_TYPE);
				columnName.add(APPLICATION);
				columnName.add(PARENT_NAME);
				columnName.add(PARENT_CODE);
				columnName.add(PARENT_TYPE);
				columnName.add(PARENT_APPLICATION);
			
				return columnName;
			default:
				return columnName;
		}
	}
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil,int iterationNumber) throws BackendException {
		
		String name = row.get(NAME); 
		String code = row.get(CODE); 
		String type = row.get(TYPE);
		String permission_type = row.get(PERMISSION_TYPE);
		String application = row.get(APPLICATION);
		// Invalid rows are reported by formalChecks and skipped before a connection is opened.
		if (!formalChecks(name,code,type,application, permission_type,counterRow)) return;
		EntitlementDAO dao = new EntitlementDAO(logger);
		try {
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			EntitlementBean eBean = new EntitlementBean();
			eBean.setFulFilled(true);
			// Without a code the entitlement is matched by its attributes. The application is set
			// for every type except BUSINESS_ROLE, and the permission type only for PERMISSION and
			// EXTERNAL_ROLE.
			if (code == null || code.equals("")) {
				Long typeLong = getExternalType(type);
				if (typeLong==null){
					return;
				}
				eBean.setName(name);
				eBean.setType(typeLong);
				if (typeLong.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					eBean.setApplication_name(application);
				}
				if (typeLong.longValue() == EntitlementType.PERMISSION.getCode().longValue()
						|| typeLong.longValue() == EntitlementType.EXTERNAL_ROLE.getCode().longValue()){
					eBean.setFunctionalityType_name(permission_type);
				}
			}else{
				eBean.setCode(code);
			}
			try{
				// Any exception from this lookup is reported as a non-unique match. A bean
				// returned without a positive id is reported below as not found.
				eBean =(EntitlementBean) dao.checkAB(eBean, false);
			}catch (Exception e) {
				 outWrite("Error.",counterRow);
				 errorWrite("Entitlement [" + name + "] "+code+" not unique.",counterRow);
				 return;
			}
			// A null id, or an id of 0 or less, means no match; an id of 0 gives the not-found
			// error.
			if (eBean.getId() == null || eBean.getId() <= 0L) {
				errorWrite("Entitlement [" + name + "] "+code+" Type ["+type+"] not found.",counterRow);
				return;
			}
			
			try{
				// Any exception from the delete is written with its text appended and ends the row
				// before commit, so the finally rollback follows.
				dao.deleteEntitlement(eBean);
			}catch (Exception e) {
				errorWrite("Error removing Entitlement [" + name + "] "+code+" Type ["+type+"] . "+e,counterRow);
				return;
			}
			dao.commit();
		} catch (BackendException ex) {
			errorWrite("Error removing entitlement: "+ex,counterRow);
			throw ex;
		} finally {
			dao.rollback(true);
		}
		
	}

	/**
	 * The cell may be a type name recognized by EntitlementType.get or a numeric code.
	 * Unrecognized text, unmatched numbers and code 0 all give null.
	 */
	private Long getExternalType(String entType){
		EntitlementType eType = EntitlementType.get(entType);
		if(eType==null){
			try{
				Long  longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}catch(NumberFormatException ex){
				return null;
			}
		}
		if(eType==null) return null;
		
		if(eType.getCode().longValue()==0L){
			//Type code 0 is not a valid external type
			return null;
		}
		return eType.getCode();
		
	}
	/**
	 * Only rows without a code are checked: they need a name and a resolvable type, and the
	 * application must be blank exactly when the type is BUSINESS_ROLE. Rows with a code always
	 * pass, and no permission type check is made.
	 */
	private boolean formalChecks(String entName,String entCode,String entType, String application, String permission_type,int counterRow){
		if(entCode == null || entCode.equals("")){
			if(entName == null || entName.equals("") ){
				errorWrite("Error. Entitlement Name missing.", counterRow);
				return false;
			}
			if(entType == null || entType.equals("")){
				errorWrite("Error. Entitlement Type missing.", counterRow);
				return false;
			}
			Long longType = getExternalType(entType);
			if (longType == null) {
				errorWrite("Entitlement type MALFORMED: "+entType+" is not a valid Type.", counterRow);
				return false;
			}
			if(application!=null && !application.equals("")){
				if(longType.longValue()==EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
					return false;
				}
			}else{
				if(longType.longValue()!=EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorWrite("Error. Application missing. Please insert application.", counterRow);
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * A single pass, since each row is deleted independently.
	 */
	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}

}
