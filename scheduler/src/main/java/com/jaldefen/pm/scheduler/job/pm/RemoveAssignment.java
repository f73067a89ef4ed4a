/*
 * Removes one entitlement from one user for each spreadsheet row, in a single pass. processRow
 * first runs formalChecks on the raw cells. It then opens a GroupEntitlementDAO connection and
 * resolves the user, the application (for low type codes), the organizational unit and the
 * entitlement through checkAB, in that order, and stops at the first failed lookup after writing
 * an error for the row. The removal runs through a PersonJRDAO handed the same DAO, which is
 * committed at the end; the finally block rolls back on every path, including early returns and
 * exceptions.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveAssignment extends ABatch{
	
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM"
            + "\n5725-T18"
            + "\n(C)Copyright IBM Corp. 2014-2016."
            + "\nUS Government Users Restricted Rights - Use, duplication or"
            + "\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
            + "\n\n";
	
    /**
     * Column headers of the first sheet; processRow reads each row's cells by these keys.
     */
    private static String MASTER_UID = "MASTER_UID";
    private static String GROUP_CODE = "GROUP_CODE";
    private static String HIERARCHY_NAME = "HIERARCHY_NAME";
    private static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    private static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    private static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    private static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    private static String PERMISSION_TYPE = "PERMISSION_TYPE";
    
    public static String REFERENCE = "ASSIGNMENT_REF";
    public static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    public static String ACCOUNT_ID = "ACCOUNT_ID";
	
	@Override
	protected String getErrorFileName(){
		return "REM_ASSIGNMENT";
	}
	@Override
	protected String getOutputFileName(){
		return "REM_ASSIGNMENT";
	}
	/**
	 * Sheet 1 holds the assignment rows with eleven columns, sheet 2 lists only the reference and
	 * account columns, and any other sheet number gets an empty list.
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
	
		switch(sheetNumber){
			case 1:
				
				columnName.add(MASTER_UID);
				columnName.add(GROUP_CODE);
				columnName.add(HIERARCHY_NAME);
				columnName.add(ENTITLEMENT_NAME);
				columnName.add(ENTITLEMENT_CODE);
				columnName.add(ENTITLEMENT_TYPE);
				columnName.add(ENTITLEMENT_APPLICATION);
				columnName.add(PERMISSION_TYPE);
				
				columnName.add(ACCOUNT_ID);
				columnName.add(ACCOUNT_CONFIGURATION_NAME);
				columnName.add(REFERENCE);
				return columnName;
			case 2:
			
				columnName.add(REFERENCE);
				columnName.add(ACCOUNT_ID);
				columnName.add(ACCOUNT_CONFIGURATION_NAME);
				return columnName;
			default:
				return columnName;
			
		}
	}
	/**
	 * Accepts the type cell either as text that EntitlementType.get(String) recognizes or as a
	 * numeric code, and returns that type's code. Unrecognized non-numeric text, or null reaching
	 * parseLong, raises NumberFormatException and gives null. A number with no matching type also
	 * gives null, and so does a type whose code is 0.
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
	 * Validates the cells before any database work and returns false after writing the row's
	 * error. A user code is always required. When an entitlement code is given nothing else is
	 * checked. Otherwise the row needs a name and a resolvable type, the application must be blank
	 * exactly when the type is BUSINESS_ROLE, and type codes below 2 need a permission type.
	 */
	private boolean formalChecks(String userCode,String entitlementName,String entitlementCode,String application, String entType, String pType,int counterRow){
		if (userCode == null || userCode.equals("")){
			outWrite("Error.",counterRow);
			errorWrite("User Code missing.", counterRow);
			return false;
		}
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				outWrite("Error.",counterRow);
				errorWrite("Entitlement Name missing.", counterRow);
				return false;
			}
			if (entType == null || entType.equals("")) {
				outWrite("Error.",counterRow);
				errorWrite("Entitlement Type missing.", counterRow);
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
			if (longType < 2L && longType.longValue()!=0L) {
				if(pType == null || pType.equals("")){
					errorWrite("Error. Permission Type field missing.", counterRow);
					return false;
				}
			}
		}
		return true;
		
	}
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
			throws BackendException {

		String ou = row.get(GROUP_CODE);
		String userCode = row.get(MASTER_UID);
		
		String entitlementName = row.get(ENTITLEMENT_NAME); 
		String entitlementCode = row.get(ENTITLEMENT_CODE); 
		
		String application = row.get(ENTITLEMENT_APPLICATION); 
		
		String entType = row.get(ENTITLEMENT_TYPE); 
		String pType = row.get(PERMISSION_TYPE); 
		
		
		// A failed check has already written its error, so the row is skipped without opening a
		// connection.
		if (!formalChecks(userCode, entitlementName, entitlementCode, application, entType,pType, counterRow)) return;
		
		GroupEntitlementDAO ouDAO = new GroupEntitlementDAO(logger);
		try {
		
			// The type is resolved again because formalChecks skips type validation when a code is
			// present. In that case a missing or invalid type falls back to the fixed code 9, so
			// the comparisons against 2 and 3 below still have a value.
			Long typeLong = getExternalType(entType);
			if(typeLong==null){
				if(entitlementCode!=null && !entitlementCode.equals("")){
					//Entitlement identified by code only
					typeLong=9L;
				}else{
					return;
				}
			}
			// The connection is opened only once the row is known to be usable.
			ouDAO.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			//Check User existing
			UserBean userBean = new UserBean();
			userBean.setCode(userCode);
			
			try {
				// Any BackendException from the lookup is reported as user not found and ends the
				// row. The returned bean replaces the probe and supplies the user's OU used below.
				userBean = (UserBean) ouDAO.checkAB(userBean, true);
			} catch (BackendException e1) {
				errorWrite("User [" + userCode + "] not found.", counterRow);
				return;
			}
			//Application
			if(typeLong<3L && typeLong.longValue()!=0L){
				ApplicationBean applBean = new ApplicationBean();
				applBean.setName(application);
				try {
					applBean = (ApplicationBean) ouDAO.checkAB(applBean, true);
				} catch (BackendException e) {
					errorWrite("Application [" + application + "] not found.", counterRow);
					return;
				}
			}	
				
			
				//Check OU
				GroupBean groupBean = new GroupBean();
				// OU lookups use hierarchy 1. A given GROUP_CODE must equal the user's OU whenever
				// the user has one. A blank GROUP_CODE takes the user's own OU, and a user without
				// one is an error.
				groupBean.setHierarchy_id(1L);
				if (ou != null && !ou.equals("")) {
					groupBean.setCode(ou);
					if (userBean.getOrganizationalunit_code() != null && !userBean.getOrganizationalunit_code().equals(ou)){
						errorWrite("User OU and given OU are different. USER_OU: "+userBean.getOrganizationalunit_code()+" - GIVEN_OU: "+ou, counterRow);
						return;	//Ou associated to user MUST be equal to ou (if provided)
					}	
				}else{
					if (userBean.getOrganizationalunit_code() == null || userBean.getOrganizationalunit_code().equals("")){
						outWrite("Error.",counterRow);
						errorWrite("User is not associated to an OU.", counterRow);
						return;
					}
					groupBean.setCode(userBean.getOrganizationalunit_code());
				}
				try {
					groupBean = (GroupBean) ouDAO.checkAB(groupBean, true);
				} catch (BackendException e) {
					errorWrite("OrgUnit [" + ou + "] not found.", counterRow);
					return;
				}
			// The probe is marked fulfilled and filled either by code alone or by name, type,
			// application (when given) and permission type (for codes below 2), matching the
			// fields formalChecks required.
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			if (entitlementCode != null && !entitlementCode.equals("")) {
				entitlementBean.setCode(entitlementCode);
			}else {
				entitlementBean.setName(entitlementName);
				entitlementBean.setType(typeLong);
				if(application!=null && !application.equals("")) entitlementBean.setApplication_name(application);
				if (typeLong < 2L && typeLong.longValue()!=0L) {
					
					entitlementBean.setFunctionalityType_name(pType);
				}
				
			}
			try {
				entitlementBean = (EntitlementBean) ouDAO.checkAB(entitlementBean, true);
		
					
			} catch (BackendException e) {
				// Type code 3 leaves the application out of the message; type 1 with application
				// APP ends in " on Application [APP] not found.".
				String opt = (typeLong.longValue()==3L)?"":" on Application ["+application+"]";
				errorWrite("Entitlement [" + entitlementName + "] "+entitlementCode+" with Type ["+entType+"]"+opt+" not found.", counterRow);
				return;
			}
			
			
			// removeEntitlement takes a list, so the single entitlement is wrapped. setDAO passes
			// the already connected ouDAO, which is the one committed afterwards.
			BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();//Entitlement bean
			bl.add(entitlementBean);
			
			PersonJRDAO userDAO = new PersonJRDAO(logger);
			userDAO.setDAO(ouDAO);
			try {
				
				userDAO.removeEntitlement(bl, null, userBean);
			} catch (BackendException e) {
				errorWrite("Error removing Entitlement: "+entitlementName+" from User ["+userCode+"].", counterRow);
				return;
			}catch (Exception e) {
				errorWrite("Error removing Entitlement: "+entitlementName+" from User ["+userCode+"].", counterRow);
				return;
			}
			ouDAO.commit();
		}catch (BackendException e) {
		
			throw e;
		} finally {
			ouDAO.rollback(true);
		}
	}
	/**
	 * One pass is enough because each row is handled on its own.
	 */
	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}
}
