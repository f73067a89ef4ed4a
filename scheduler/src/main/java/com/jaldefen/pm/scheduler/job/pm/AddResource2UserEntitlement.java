/*
 * Attaches a resource to an entitlement that a user already holds, one spreadsheet row at a time,
 * using the nine columns from getTemplate. processRow first runs checkEntitlement and
 * checkResource on the raw cells and maps the entitlement type text to a numeric code with
 * getExternalType. It then resolves the user, application, entitlement, resource family, resource
 * type and resource through a PersonResourceDAO. Before calling addResource and committing, it
 * requires that the resource is linked to the user's organisational unit without inheritance and
 * that the user holds the entitlement. GroupResourceDAO and PersonJRDAO work through that same
 * DAO, and each failure or skip ends only the current row, with messages in the output and error
 * files.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.group.GroupResourceDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonResourceDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddResource2UserEntitlement extends ABatch {

	public final static String	COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n(C)Copyright IBM Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Sheet 1 headers: either ENTITLEMENT_CODE alone, or name, type, application and permission
	 * type together, identify the entitlement, while the three RESOURCE columns identify the
	 * resource.
	 */
	private static String	USER_CODE						= "USER_CODE";				
	private static String	ENTITLEMENT_NAME				= "ENTITLEMENT_NAME"; 		
	private static String	ENTITLEMENT_CODE				= "ENTITLEMENT_CODE"; 			
	private static String	ENTITLEMENT_TYPE				= "ENTITLEMENT_TYPE"; 			
	private static String	ENTITLEMENT_APPLICATION			= "ENTITLEMENT_APPLICATION"; 	
	private static String	PERMISSION_TYPE					= "PERMISSION_TYPE";			
	private static String	RESOURCE_NAME					= "RESOURCE_NAME";			
	private static String	RESOURCE_TYPE					= "RESOURCE_TYPE";			
	private static String	RESOURCE_FAMILY					= "RESOURCE_FAMILY";


	protected String getErrorFileName() {
		return "ADD_RESOURCE2USER_ENTITLEMENT";
	}
	
	protected String getOutputFileName() {
		return "ADD_RESOURCE2USER_ENTITLEMENT";
	}

	/**
	 * Columns exist only for sheet 1; other sheet numbers get an empty list.
	 */
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch(sheetNumber){
			case 1: columnName.add(USER_CODE);
					columnName.add(ENTITLEMENT_NAME);
					columnName.add(ENTITLEMENT_CODE);
					columnName.add(ENTITLEMENT_TYPE);
					columnName.add(ENTITLEMENT_APPLICATION);
					columnName.add(PERMISSION_TYPE);
					columnName.add(RESOURCE_NAME);
					columnName.add(RESOURCE_TYPE);
					columnName.add(RESOURCE_FAMILY);
					return columnName;
			default:
				return columnName;
		}
	}
		

	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		
		String user_code = row.get(USER_CODE);
		String ent_name = row.get(ENTITLEMENT_NAME);
		String ent_code = row.get(ENTITLEMENT_CODE);
		String ent_type = row.get(ENTITLEMENT_TYPE);
		String application = row.get(ENTITLEMENT_APPLICATION);
		String permission_type = row.get(PERMISSION_TYPE);
		String res_name = row.get(RESOURCE_NAME);
		String res_type = row.get(RESOURCE_TYPE);
		String res_family = row.get(RESOURCE_FAMILY);

		
		if (user_code == null || user_code.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. User code missing.", counterRow);
			return;
		}
		
		// checkEntitlement and checkResource write their own reason first, so a failing row gets
		// two error lines; only checkResource also writes "Error." to the output file.
		if(!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, counterRow)){
			errorWrite("Error in Formal Checks for Entitlement!", counterRow);
			return;
		}
		
		if(!checkResource(res_name, res_type, res_family, counterRow)){
			errorWrite("Error in Formal Checks for Resource!", counterRow);
			return;
		}
		
		// The DAO is created before the try so the finally block can roll it back; setConnection
		// runs only after the type code is settled.
		PersonResourceDAO dao = new PersonResourceDAO(logger);
		try{
			// With an entitlement code present, the type cell may be blank or unknown; the
			// fallback 9 fails both the below-3 and below-2 tests, so no application lookup runs
			// and the code alone identifies the entitlement. A blank code with an unknown type
			// returns here without messages, a case checkEntitlement already rejects.
			Long typeLong = this.getExternalType(ent_type);
			if(typeLong==null){
				if(ent_code==null || ent_code.equals("")){
					return;
				}
				typeLong= 9L;
			}
			dao.setConnection(true, dbUser,"batch","BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());


			UserBean userBean = new UserBean();
			userBean.setCode(user_code);
			
			try{
				userBean=(UserBean)dao.checkAB(userBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. User ["+user_code+"] not found.", counterRow);
				return;
			}
			
			// For type codes below 3 other than 0, the named application must exist; the resolved
			// bean is not used afterwards, so this is only an existence check.
			if(typeLong<3 && typeLong!= 0){
				ApplicationBean applBean = new ApplicationBean();
				applBean.setName(application);
				try{
					applBean=(ApplicationBean)dao.checkAB(applBean, true);
				}catch(BackendException be){
					logger.error(be);
					outWrite("Error.", counterRow);
					errorWrite("Error. Application ["+application+"] not found.", counterRow);
					return;
				}
			}
			
			
			// A code identifies the entitlement by itself. Otherwise the name and numeric type are
			// set, plus the application when one is given and the permission type name for codes
			// below 2, and checkAB resolves the probe to the stored entitlement.
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			if (ent_code != null && ! ent_code.equals("")){
				entitlementBean.setCode(ent_code);
			} else {
				entitlementBean.setName(ent_name);
				entitlementBean.setType(typeLong);
				if(application!=null && !application.equals("")){
					entitlementBean.setApplication_name(application);
				}
				if(typeLong<2 && typeLong!=0){
					entitlementBean.setFunctionalityType_name(permission_type);
				}
			}
			
			try{
				entitlementBean=(EntitlementBean)dao.checkAB(entitlementBean, true);
			}catch(BackendException be){
				logger.error(be);
				// For type code 3 the message leaves out the application part.
				String opt = (typeLong.longValue()==3L) ? "" : " on Application ["+application+"]"; 
				outWrite("Error.", counterRow);
				errorWrite("Entitlement ["+ent_name+"] "+ent_code+" with Type ["+ent_type+"]"+opt+" not found.", counterRow);
				return;
			}
			
			// The audit fields copied from the stored entitlement are cleared before the bean is
			// passed to findEntitlement and addResource.
			entitlementBean.setLastModUser(null);
			entitlementBean.setLastModTime(null);
			
			// Family, then type under that family id, then resource with both ids are resolved in
			// this order, each step needing the id from the one before.
			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
			resFamilyBean.setName(res_family);
			
			try{
				resFamilyBean = (ResourceFamilyBean)dao.checkAB(resFamilyBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource Family ["+res_family+"] not found.", counterRow);
				return;
			}
			
			ResourceTypeBean resTypeBean = new ResourceTypeBean();
			resTypeBean.setName(res_type);
			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
			
			try{
				resTypeBean = (ResourceTypeBean)dao.checkAB(resTypeBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource Type ["+res_type+"] not found.", counterRow);
				return;
			}
			
			ResourceBean resBean = new ResourceBean();
			resBean.setName(res_name);
			resBean.setResourcefamily_id(resFamilyBean.getId());
			resBean.setResourcefamily_name(res_family);
			resBean.setResourcetype_id(resTypeBean.getId());
			resBean.setResourcetype_name(res_type);
			
			try{
				resBean = (ResourceBean)dao.checkAB(resBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource ["+res_name+"] Type "+ res_type+ " Family "+ res_family+ " not found.", counterRow);
				return;
			}
			
			//ended checks
			
			//check that the user is assigned to an OU
			
			if(userBean.getOrganizationalunit_code()==null || userBean.getOrganizationalunit_code().equals("")){
				// A user without an organisational unit code cannot be matched against unit
				// resources, so the row fails here.
				outWrite("Error.", counterRow);
				errorWrite("Error. Person "+user_code+" is not assigned to any OrgUnit.", counterRow);
				return;
			}
			
			// The user's unit is looked up by the code held on the resolved user bean, in
			// hierarchy 1.
			GroupBean ouBean = new GroupBean();
			ouBean.setHierarchy_id(1L);
			ouBean.setCode(userBean.getOrganizationalunit_code());
			try{
				ouBean=(GroupBean)dao.checkAB(ouBean, true);
			}catch (BackendException e){
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error finding OrgUnit "+userBean.getOrganizationalunit_code()+" for Person "+user_code+".", counterRow);
				return;
			}
			
			// The unit DAO receives the open PersonResourceDAO through setDAO instead of calling
			// setConnection itself.
			GroupResourceDAO orgResourceDAO = new GroupResourceDAO(logger);
			orgResourceDAO.setDAO(dao);
			
			BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
			try{
				blResource = orgResourceDAO.findResource(resBean,  ouBean,"1", new Paging());
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error finding Resource "+res_name+" for OrgUnit "+ouBean.getCode(), counterRow);
				return;
			}
			
			// The resource must already be linked to the user's unit, so an empty result fails the
			// row. Only the first match is then examined: if it is marked inheritable with value
			// 1, the user already receives the resource through the unit, and the row is a skip
			// with no output line.
			if(blResource!=null && blResource.size()<1){
				errorWrite("Error. Resource "+res_name+"  for OrgUnit "+ouBean.getCode()+" (Person "+user_code+") not found", counterRow);
				return;
			}
			
			//skip if the resource already reaches the user by inheritance from the OU
			if(blResource!=null && blResource.size()>0){
				ResourceBean rBean = blResource.get(0);
				if(rBean.getIsinheritable()!=null && rBean.getIsinheritable().longValue()==1L){
					errorWrite("Skip. Resource "+res_name+" already assigned to user "+user_code+" belonging to the OU "+ouBean.getCode()+" by inheritance", counterRow);
					return;
				}
			}
			
			
			//now I check if the user has the entitlement
			PersonJRDAO userDAO = new PersonJRDAO(logger);
			// The entitlement check also goes through the shared DAO; findEntitlement for this
			// user must return at least one entitlement, otherwise the row fails with an
			// error-file line only.
			userDAO.setDAO(dao);
			
			BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
			try{
				blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean,new Paging(), "1");
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error finding Entitlement "+ent_name+" "+ent_code+" for User "+user_code, counterRow);
				return;
			}
			
			if(blEntitlement != null && blEntitlement.size()<1){
				errorWrite("Error. Entitlement "+ent_name+" "+ent_code+" for User "+user_code+" not found", counterRow);
				return;
			}
			
			//now I can add the resource to the user's entitlement.
			BeanList<ResourceBean> bl = new BeanList<ResourceBean>();
			// The resolved user, the entitlement and a one-item resource list go to addResource.
			// Commit follows only on success, and the finally block calls rollback(true) on every
			// exit, so a row that returns before commit is rolled back.
			bl.add(resBean);
			
			try{
				dao.addResource(userBean, entitlementBean, bl);
			}catch (BackendException e){
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error adding Resource ["+res_name+"] to User "+user_code+" with Entitlement "+ent_name+" "+ent_code, counterRow);
				return;
			}
			
			dao.commit();
		}catch(BackendException e){
			throw e;
		}finally {
			dao.rollback(true);
		}
		
		
		return;
	}
	
	/**
	 * Accepts either a name known to EntitlementType.get(String) or a number. Text that is
	 * neither, such as "abc", fails parsing and returns null, while a numeric string like "2" is
	 * parsed and looked up with EntitlementType.get(Long). A type whose code is 0 also yields
	 * null, so callers get either null, which they treat as invalid, or a non-zero code.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if(eType == null){
			try{
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}catch(NumberFormatException ex){
				return null;
			}
		}
		if(eType ==  null){
			return null;
		}
		if(eType.getCode().longValue()==0){
			return null;
		}
		return eType.getCode();
	}

	/**
	 * All checks apply only when the entitlement code is blank; with a code, the row passes
	 * whatever the other cells hold. Otherwise the name and type are required and the type must
	 * map through getExternalType. A BUSINESS_ROLE must leave the application blank while every
	 * other type needs one, and a type code below 2 other than 0 needs a permission type. Failures
	 * write only to the error file and return false.
	 */
	private boolean checkEntitlement(String entitlementName, String entitlementCode,String application, String entType, 
									 String pType, int counterRow) {
		if(entitlementCode==null || entitlementCode.equals("")){
			if(entitlementName==null || entitlementName.equals("")){
				errorWrite("Error. Entitlement Name missing.", counterRow);
				return false;
			}
			if(entType== null || entType.equals("")){
				errorWrite("Error. Entitlement Type missing.", counterRow);
				return false;
			}
			
			Long longType = this.getExternalType(entType);
			if(longType==null){
				errorWrite("Entitlement type MALFORMED: "+entType+" is not a valid Type.", counterRow);
				return false;
			}
			
			// check the application
			if(application!=null && !application.equals("")){
				if(longType.longValue()==EntitlementType.BUSINESS_ROLE.getCode()){
					errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
					return false;
				}
			}else{
				if(longType.longValue()!=EntitlementType.BUSINESS_ROLE.getCode()){
					errorWrite("Error. Application missing. Please insert application.", counterRow);
					return false;
				}
			}
			// check the permission type
			if(longType<2 && longType!=0){
				if(pType==null || pType.equals("")){
					errorWrite("Error. Permission Type field missing.", counterRow);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The three resource cells are required; the first blank or null one writes "Error." plus its
	 * reason and returns false, so the cells after it are not checked.
	 */
	private boolean checkResource(String resName, String resType, String resFamily, int counterRow) {
		if (resName == null || resName.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource name missing.", counterRow);
			return false;
		}
		
		if (resType == null || resType.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource type missing.", counterRow);
			return false;
		}
		
		if(resFamily == null || resFamily.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource family missing.", counterRow);
			return false;
		}
		return true;
	}

	/**
	 * A single pass; processRow ignores iterationNumber.
	 */
	protected int getTotalIterationNumber() {
		return 1;
	}

}
