/*
 * A batch job that links an internal resource to an entitlement a person already holds, reading
 * one spreadsheet row per request. Each row is first checked for form only: user code, entitlement
 * fields and resource fields. Then one DAO connection resolves the person, the entitlement, the
 * person's org unit and the resource. The entitlement must already be assigned to the person, and
 * the resource may be an application, entitlement, org unit or risk. The link is written with
 * addResource and committed, while every failure writes an error line for that row and returns.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonResourceDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ADD user INTERNAL RESOURCE TO AN ENTITLEMENT
 */
 
public class AddIntResAuth2UserEntitlement extends ABatch  {

    public static final String	COPYRIGHT		= 	"Licensed Materials - Property of IBM\n"
														+ "5725-T18\n"
														+ "(C)Copyright IBM Corp. 2014-2016.\n"
														+ "US Government Users Restricted "
														+ "Rights - Use, duplication or\n"
														+ "disclosure restricted by GSA ADP Schedule "
														+ "Contract with IBM Corp.\n\n";

	/**
	 * Column headers, used both to build the sheet template and as keys into the row map given to
	 * processRow; renaming one changes the expected spreadsheet header.
	 */
	private static			String 		USER_CODE					=		"USER_CODE";
    private static 			String 		ENTITLEMENT_NAME 			= 		"ENTITLEMENT_NAME";
    private static 			String 		ENTITLEMENT_CODE			= 		"ENTITLEMENT_CODE";
    private static 			String 		ENTITLEMENT_TYPE 			= 		"ENTITLEMENT_TYPE";
    private static 			String 		ENTITLEMENT_APPLICATION		= 		"ENTITLEMENT_APPLICATION";
    private static 			String 		PERMISSION_TYPE 			= 		"PERMISSION_TYPE";
    
    private static 			String 		RES_AUTH_NAME				= 		"INT_RESOURCE_NAME";
    private static 			String 		RES_AUTH_TYPE				= 		"INT_RESOURCE_TYPE";
    private static 			String 		RES_AUTH_CODE				= 		"INT_RESOURCE_CODE";
    private static 			String 		RES_SPEC_1					= 		"RESOURCE_SPEC_1";
    private static 			String 		RES_SPEC_2					= 		"RESOURCE_SPEC_2";
    private static 			String 		RES_SPEC_3					= 		"RESOURCE_SPEC_3";
    
    /**
     * Error and output files share the same base name.
     */
    @Override
	protected String 				getErrorFileName() 																							{  return "ADD_INT_RES_AUTH2USER_ENTITLEMENT"; }
    @Override
	protected String 				getOutputFileName() 																						{  return "ADD_INT_RES_AUTH2USER_ENTITLEMENT"; }
	@Override 
	protected List<String> 			getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:    
			columnName.add(USER_CODE);				
            columnName.add(ENTITLEMENT_NAME);		
            columnName.add(ENTITLEMENT_CODE);		
            columnName.add(ENTITLEMENT_TYPE);		
            columnName.add(ENTITLEMENT_APPLICATION);
            columnName.add(PERMISSION_TYPE);		
            columnName.add(RES_AUTH_NAME);			
            columnName.add(RES_AUTH_TYPE);			
            columnName.add(RES_AUTH_CODE);			
            columnName.add(RES_SPEC_1);				
            columnName.add(RES_SPEC_2);				
            columnName.add(RES_SPEC_3);				
            return columnName;
		}
		return columnName;
	}

	@Override 
	protected void 					processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
	    String user_code = row.get(USER_CODE);									//Person / User Code
	    
	    String ent_name = row.get(ENTITLEMENT_NAME);							//Entitlement Name
	    String ent_code = row.get(ENTITLEMENT_CODE);							//Entitlement Code	
	    String ent_type = row.get(ENTITLEMENT_TYPE);							//Entitlement Type
	    String application = row.get(ENTITLEMENT_APPLICATION);					//Entitlement Application
	    String permission_type = row.get(PERMISSION_TYPE);
	    
	    String res_auth_name = row.get(RES_AUTH_NAME);							//Internal Resource  Name
	    String res_auth_type = row.get(RES_AUTH_TYPE);							//Internal Resource  Type
	    String res_auth_code = row.get(RES_AUTH_CODE);							//Internal Resource  Code
	    String res_spec_1 = row.get(RES_SPEC_1);								//Specificator 1
	    String res_spec_2 = row.get(RES_SPEC_2);								//Specificator 2
	    String res_spec_3 = row.get(RES_SPEC_3);								//Specificator 3

	    
	    // An empty user code is rejected before any database work.
	    if (user_code == null || user_code.equals("")) {
	    	errorWrite("Error. User code missing.", counterRow); return;
	    }
	    
	    //{{ formal check
		
    	if (!checkEntitlement (ent_name, ent_code, application, ent_type, permission_type, counterRow)) { 
    		errorWrite("Error in Formal Checks for Entitlement!", counterRow);
    		return;  
    	}
    	
    	if (!checkIntResAuth(res_auth_name, res_auth_type, res_auth_code, res_spec_1, res_spec_2, res_spec_3, counterRow)) {
    		errorWrite("Error in Formal Checks for Internal Resource!", counterRow);
    		return; 
    	} 
	    //}} formal check
	    
        PersonResourceDAO dao = new PersonResourceDAO(logger);
        try {
        	//{{ dao checks
			Long typeLong = getExternalType(ent_type);
        	if (typeLong == null) {
        		if (ent_code == null || ent_code.equals("")) return;
        		typeLong = 9L;
        	}
        	
    		// The connection is opened inside the try, so the finally rollback also runs on every
    		// early return below and discards anything not committed.
    		dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
    		UserBean userBean = new UserBean();
    		userBean.setCode(user_code);

    		try {
    			// checkAB with a bean holding only the code returns the loaded person; its org
    			// unit code is used further down.
    			userBean = (UserBean) dao.checkAB(userBean, true);
    		} catch (BackendException e1) {
    			logger.error(e1);
    			errorWrite("Error. User [" + user_code + "] not found.", counterRow); return;
    		}
        	
	        // Types 1 and 2 need an existing application; for example, a type resolving to 2 with
	        // application "X" fails here if "X" is not found.
	        if (typeLong < 3 && typeLong != 0) {
	        	ApplicationBean applBean = new ApplicationBean();
	            applBean.setName(application); 
	            try {
	            	applBean = (ApplicationBean)dao.checkAB(applBean, true);   
				} catch (BackendException be) {
					logger.error(be);
	                errorWrite("Error. Application [" + application + "] not found.", counterRow); return;
				}
	        }
	        
	        
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			// A code takes precedence: when given, only the code is used for the lookup and name,
			// type and application are ignored.
			if (ent_code != null && !ent_code.equals("")) entitlementBean.setCode(ent_code);
			else {
				entitlementBean.setName(ent_name);
				entitlementBean.setType(typeLong);
				if (application != null && !application.equals("")) entitlementBean.setApplication_name(application);
                // The permission type narrows the lookup only for types below 2 other than 0.
                if (typeLong < 2 && typeLong != 0) entitlementBean.setFunctionalityType_name(permission_type);				
			}

			try {
		    	entitlementBean = (EntitlementBean)dao.checkAB(entitlementBean, true);   		
			} catch (BackendException e1) {
				logger.error(e1); 
				// Type 3 errors omit the application part of the message.
				String opt = typeLong == 3 ? "" : (" on Application [" + application + "]");
                errorWrite("Entitlement [" + ent_name + "] " + ent_code +" with Type [" + ent_type + "]" + opt + " not found.", counterRow); return;
			}
			// The loaded bean goes on to findEntitlement and addResource without its
			// last-modification user and time.
			entitlementBean.setLastModUser(null);
			entitlementBean.setLastModTime(null);
			
			// A person without an org unit cannot receive the resource, even when the entitlement
			// exists.
			if(userBean.getOrganizationalunit_code() == null || userBean.getOrganizationalunit_code().equals("")) {
				errorWrite("Error. Person " + user_code + " is not assigned to any OrgUnit.", counterRow);
				return;
			}
			
			// Load the OrgUnit and put hierarchy_id = 1
			GroupBean ouBean = new GroupBean();
			// Org units are looked up within hierarchy 1 by code.
			ouBean.setHierarchy_id(1l);
			ouBean.setCode(userBean.getOrganizationalunit_code());
			try {
				ouBean = (GroupBean)dao.checkAB(ouBean, true);   		
			} catch (BackendException e1) {
				logger.error(e1);
				errorWrite("Error finding OrgUnit " + userBean.getOrganizationalunit_code() +  " for Person " + user_code + ".", counterRow); return;
			}

			PersonJRDAO userDAO = new PersonJRDAO(logger);
			userDAO.setDAO(dao);		

			BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
			try {
				// Lists the entitlements the person holds that match the resolved bean; the link
				// is only added to an entitlement already assigned.
				blEntitlement = userDAO.findEntitlement (entitlementBean, null, userBean, new Paging(), "1");
			}catch (BackendException e) {
				logger.error(e);
				errorWrite("Error finding Entitlement " + ent_name + " " + ent_code + " for User " + user_code, counterRow); return;
			}
			
			// A null result skips this check; only an empty list is reported.
			if (blEntitlement != null && blEntitlement.size() < 1) {
				errorWrite("Error. Entitlement " + ent_name + " " + ent_code + " for User " + user_code + " not found", counterRow); return;
			}
			
			
			// checkIntResAuth allows only A, E, OU or R, so exactly one of the four branches below
			// runs, and if it does not return early it adds exactly one bean.
			BeanList blResources = new BeanList();
		            	
			// Type A: the resource is an application found by its name.
			if (res_auth_type.equalsIgnoreCase("A")) {
	            ApplicationBean appBean = new ApplicationBean();
	            appBean.setName(res_auth_name);
	            
	            try {
					appBean = (ApplicationBean)dao.checkAB(appBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error. Internal Resource (Application) " + res_auth_name + " not found.", counterRow); return;
				}
	            blResources.add(appBean);
	        }
			// Type E mirrors the main entitlement lookup, with RESOURCE_SPEC_1 as type,
			// RESOURCE_SPEC_2 as application and RESOURCE_SPEC_3 as permission type.
			if (res_auth_type.equalsIgnoreCase("E")) {
	            Long intResEntTypeLong = getExternalType(res_spec_1);
	        	if (intResEntTypeLong == null) {
	        		// As above, checkEntIntRes guarantees a blank code comes with a type that
	        		// resolves, so 9 is used only when a code is present.
	        		if (res_auth_code == null || res_auth_code.equals("")) return;
	        		intResEntTypeLong = 9L;
	        	}
	            if (intResEntTypeLong < 3 && intResEntTypeLong != 0) {
	            	ApplicationBean aBean = new ApplicationBean();
		            aBean.setName(res_spec_2); 
		            try {
						aBean = (ApplicationBean)dao.checkAB(aBean, true);   
					} catch (BackendException e) {
						logger.error(e);
		                errorWrite("Error. Application " + res_spec_2 + " for Internal Resource " + res_auth_name + " " + res_auth_code + " not found.", counterRow); return;
					}
		        }

	            EntitlementBean entBean = new EntitlementBean();
	            entBean.setFulFilled(true);
	            // Code lookup again takes precedence over name, type and application.
	            if (res_auth_code != null && !res_auth_code.equals("")) entBean.setCode(res_auth_code);
	            else {
	                entBean.setName(res_auth_name);
	                entBean.setType(intResEntTypeLong);
	                if (res_spec_2 != null && !res_spec_2.equals("")) entBean.setApplication_name(res_spec_2);
	                if (intResEntTypeLong < 2 && intResEntTypeLong != 0) entBean.setFunctionalityType_name(res_spec_3);				
	            }

	            try {
	            	entBean = (EntitlementBean)dao.checkAB(entBean, true);   		
				} catch (BackendException e1) {
					logger.error(e1); 
					String opt = intResEntTypeLong == 3 ? "" : (" on Application [" + res_spec_2 + "]");
	                errorWrite("Internal Resource Entitlement " + res_auth_name + " " + res_auth_code +" with Type [" + res_spec_1 + "]" + opt + " not found.", counterRow); return;
				}
	            entBean.setLastModUser(null);
	            entBean.setLastModTime(null);
	            
	            blResources.add(entBean);
	        }
			
			// Type OU resolves an org unit by code in hierarchy 1, the same way as the person's
			// own org unit.
			if (res_auth_type.equalsIgnoreCase("OU")) {
				GroupBean orgUnitBean = new GroupBean();
                orgUnitBean.setHierarchy_id(1l);
                orgUnitBean.setCode(res_auth_code);
                
                try {
					orgUnitBean = (GroupBean)dao.checkAB(orgUnitBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error. Internal Resource (OrgUnit) " + res_auth_code + " not found.", counterRow); return;
				}
                blResources.add(orgUnitBean);
			}

			// Type R resolves a risk by name plus the environment in RESOURCE_SPEC_2; both were
			// required by checkIntResAuth.
			if (res_auth_type.equalsIgnoreCase("R")) {

                RiskBean riskBean = new RiskBean();
                riskBean.setName(res_auth_name);
                riskBean.setEnvironment_name(res_spec_2);
                
                try {
					riskBean = (RiskBean)dao.checkAB(riskBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error. Internal Resource (Risk) " + res_auth_name + " on Environment " + res_spec_2 + " not found.", counterRow); return;
				}
                blResources.add(riskBean);
			}
			
			//}} dao checks
			
				try {
					// A failure here writes an error and returns before commit, so the finally
					// rollback discards any partial write.
					dao.addResource(userBean, entitlementBean, blResources);
				} catch (BackendException e2) {
					logger.error(e2); 
					errorWrite("Error adding Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type + " to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, counterRow); return;
				}
				// Commit is reached only after every lookup and addResource succeed.
				dao.commit();
	        } catch (BackendException be) { throw be; }
	        finally {dao.rollback(true);}

	}
	/**
	 * Resolves a type cell to a numeric entitlement type code. The string lookup is tried first,
	 * then the text is parsed as a number and looked up by value; "7x" fails parsing and gives
	 * null. A type whose code is 0 is also mapped to null, so callers treat 0 as invalid.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			Long longType;
			try {
				longType = Long.parseLong(entType);
			} catch (NumberFormatException ex) {
				return null;
			}
			eType =  EntitlementType.get(longType);
		}
		if (eType == null) {
			return null;
		}
		if(eType.getCode() == 0)return null;
		return eType.getCode();
	}

	/**
	 * The job makes one pass over the sheet.
	 */
	@Override
    protected	int 			getTotalIterationNumber() {		return 1;  }
	
	/**
	 * Applies only when the entitlement code is blank; with a code, the row passes and the code
	 * alone identifies the entitlement. Otherwise name and a resolvable type are required, and the
	 * application must be blank exactly when the type is BUSINESS_ROLE.
	 */
	private boolean checkEntitlement (String entitlementName, String entitlementCode, String application, String entType, String pType, int counterRow) {
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				errorWrite("Error. Entitlement Name missing.", counterRow); 
				return false;
			}
			if (entType == null || entType.equals("")) {
				errorWrite("Error. Entitlement Type missing.", counterRow); 
				return false;
			}
    		Long longType = getExternalType(entType);
    		if (longType == null) {
    			errorWrite("Entitlement type MALFORMED: " + entType + " is not a valid Type.", counterRow); return false;
			}
			//check the application
			if (!(application == null || application.equals(""))) {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow); return false;
					 
				}				
			}	
			else {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Application missing. Please insert application.", counterRow); return false;	
				}
			}			    			
            // Because getExternalType never returns 0, in practice this requires a permission type
            // for types below 2.
            if (longType < 2 && longType != 0) {
            	if (pType == null || pType.equals("")) {
					errorWrite("Error. Permission Type field missing.", counterRow); return false;    				
	            }
			}
		}
		return true;
	}
	
	/**
	 * Besides the error file, each rejection here also writes "Error." to the output file for that
	 * row.
	 */
	private boolean checkIntResAuth (String res_auth_name, String res_auth_type, String res_auth_code, String res_spec_1, String res_spec_2, String res_spec_3, int counterRow) {
		if (res_auth_type == null) {
			outWrite("Error.", counterRow); errorWrite("Error. Internal Resource Type MALFORMED.", counterRow); return false;
		}
		else {
			// Comparison ignores case, so "ou" and "Ou" are accepted; an empty string is not in
			// the list and is rejected.
			if (!res_auth_type.equalsIgnoreCase("A") && !res_auth_type.equalsIgnoreCase("E") && !res_auth_type.equalsIgnoreCase("OU") && !res_auth_type.equalsIgnoreCase("R")) {
				outWrite("Error.", counterRow); errorWrite("Error. Internal Resource Type MALFORMED.", counterRow); return false;
			}
			//check the internal resource authorization
			if (res_auth_type.equalsIgnoreCase("A")) {
				if (res_auth_name == null || res_auth_name.equals("")) {
					outWrite("Error.", counterRow);errorWrite("Error. Internal Resource (Application name) missing.", counterRow); return false;
				}
			}
			if (res_auth_type.equalsIgnoreCase("E")) {
				// Arguments are passed in a different order than the sheet columns:
				// RESOURCE_SPEC_2 as application, RESOURCE_SPEC_1 as type and RESOURCE_SPEC_3 as
				// permission type.
				if (! checkEntIntRes(res_auth_name, res_auth_code, res_spec_2, res_spec_1, res_spec_3, counterRow)) {
					return false;
				}
			}
			if (res_auth_type.equalsIgnoreCase("OU")) {
				if (res_auth_code == null || res_auth_code.equals("")) {
					outWrite("Error.", counterRow); errorWrite("Error. Internal Resource (OrgUnit code) missing.", counterRow); return false;
				}
			}
			if (res_auth_type.equalsIgnoreCase("R")) {
				if (res_auth_name == null || res_auth_name.equals("")) {
					outWrite("Error.", counterRow); errorWrite("Error. Internal Resource (Risk name) missing.", counterRow); return false;
				}
				if (res_spec_2 == null || res_spec_2.equals("")) {
					outWrite("Error.", counterRow); errorWrite("Error. Internal Resource (Risk Environment) missing.", counterRow); return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Same rules as checkEntitlement, applied to the entitlement given as internal resource, with
	 * messages naming the internal resource.
	 */
	private boolean checkEntIntRes (String entitlementName, String entitlementCode, String application, String entType, String pType, int counterRow) {
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				errorWrite("Error. Internal Resource (Entitlement Name) missing.", counterRow); return false;
			}
			if (entType == null || entType.equals("")) {
				errorWrite("Error. Internal Resource (Entitlement Type) missing.", counterRow); return false;
			}
    		Long longType = getExternalType(entType);
    		if (longType == null) {
    			errorWrite("Internal Resource (Entitlement Type) type MALFORMED: " + entType + " is not a valid Type.", counterRow); return false;
			}
			//check the application
			if (!(application == null || application.equals(""))) {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Internal Resource (Business Role type) is not assignable to an Application. Leave the Application field blank.", counterRow); return false;
					
				}				
			}	
			else {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Internal Resource Application field for Entitlement missing. Please insert application.", counterRow); return false;	
				}
			}			    			
            if (longType < 2 && longType != 0) {
            	if (pType == null || pType.equals("")) {
					errorWrite("Error. Internal Resource Permission Type field for Entitlement missing.", counterRow); return false;    				
	            }
			}
		}
		return true;
	}
}
