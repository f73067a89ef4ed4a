/*
 * Removes one resource from a user's entitlement for each spreadsheet row, as a batch job built on
 * ABatch. Each row is read through the column names in getTemplate and checked for blank fields by
 * checkEntitlement and checkResource. It is then resolved step by step through PersonResourceDAO
 * lookups: the user, the application, the entitlement, the resource family, the resource type, the
 * resource and the user's org unit. The removal happens only when the resource is found for that
 * org unit without inheritance, the entitlement is assigned to the user and the resource is
 * assigned under it. Any failure writes a message for the row and returns, and the finally block
 * calls rollback on every exit.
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

public class RemoveResourceFromUserEntitlement extends ABatch {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft"+
			"\n5725-T18"+ "\n(C)Copyright Examplesoft Inc. 2014-2016."+ 
			"\nUS Government Users Restricted Rights - Use, duplication or"+
			"\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n";

	/**
	 * Column headers of sheet 1; processRow reads each cell from the row map by these keys, so
	 * they must match the names getTemplate lists.
	 */
	private static String USER_CODE = "USER_CODE";
	private static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
	private static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
	private static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
	private static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
	private static String PERMISSION_TYPE = "PERMISSION_TYPE";
	private static String RESOURCE_NAME = "RESOURCE_NAME";
	private static String RESOURCE_TYPE = "RESOURCE_TYPE";
	private static String RESOURCE_FAMILY = "RESOURCE_FAMILY";
	
	@Override
	protected String getErrorFileName() {
		return "REMOVE_RESOURCE2USER_ENTITLEMENT";
	}

	@Override
	protected String getOutputFileName() {
		return "REMOVE_RESOURCE2USER_ENTITLEMENT";
	}
	
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		// Only sheet 1 has columns; any other sheet number gets an empty list.
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:
			columnName.add(USER_CODE);
			columnName.add(ENTITLEMENT_NAME);
			columnName.add(ENTITLEMENT_CODE);
			columnName.add(ENTITLEMENT_TYPE);
			columnName.add(ENTITLEMENT_APPLICATION);
			columnName.add(PERMISSION_TYPE);
			columnName.add(RESOURCE_NAME);
			columnName.add(RESOURCE_TYPE);
			columnName.add(RESOURCE_FAMILY);
			break;
		}
		return columnName;
	}

	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
			throws BackendException {
		// A missing column or cell comes back as null, and every blank check below treats null and
		// the empty string alike.
		String user_code = row.get(USER_CODE);
		String ent_name = row.get(ENTITLEMENT_NAME);
		String ent_code = row.get(ENTITLEMENT_CODE);
		String ent_type = row.get(ENTITLEMENT_TYPE);
		String application = row.get(ENTITLEMENT_APPLICATION);
		String permission_type = row.get(PERMISSION_TYPE);
		String res_name = row.get(RESOURCE_NAME);
		String res_type = row.get(RESOURCE_TYPE);
		String res_family = row.get(RESOURCE_FAMILY);
		
		//formal checks
		if(user_code==null || user_code.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. User code missing.", counterRow);
			return;
		}
		
		// With a blank entitlement code this also needs a name, a resolvable type, an application
		// unless the type is a business role, and a permission type for low type codes; with a
		// code present it passes without further checks.
		if(!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, counterRow)){
			errorWrite("Error in Formal Checks for Entitlement!", counterRow);
			return;
		}
		
		if(!checkResource(res_name, res_type, res_family, counterRow)){
			errorWrite("Error in Formal Checks for Resource!", counterRow);
			return;
		}
		
		//elaboration
		PersonResourceDAO dao = new PersonResourceDAO(logger);
		// One DAO and one connection serve every lookup and the removal. Commit is reached only at
		// the end, and the finally rollback runs on every return path, including the early error
		// returns.
		try{
			
			// The type is resolved again here because checkEntitlement only returns a flag. When
			// the code is blank, checkEntitlement has already rejected an unresolvable type, so a
			// null here means a code was given; the type then falls back to 9. For example, a row
			// with a code and type "xyz" goes on with 9.
			Long typeLong = getExternalType(ent_type);
			if(typeLong==null){
				if(ent_code!=null && !ent_code.equals("")){
					typeLong = (long)9;
				}else{
					return;
				}
			}
				
			// The connection is opened only after the formal checks, so rows failing them never
			// reach the database.
			dao.setConnection(true, dbUser, "batch", "BATCH",
					IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			UserBean userBean = new UserBean();
			userBean.setCode(user_code);
			try {
				// A BackendException from checkAB is reported as not found. The returned bean
				// replaces the probe and carries stored fields used later, such as the org unit
				// code read further down.
				userBean = (UserBean) dao.checkAB(userBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. User [" + user_code +  "] not found.", counterRow);
				return;
			}
			// The application is looked up only for type codes below 3 other than 0, e.g. 1 or 2;
			// for other types the application column is not looked up here.
			if(typeLong<3 && typeLong!=0){
				ApplicationBean applBean = new ApplicationBean();
				applBean.setName(application);
				try {
					applBean = (ApplicationBean) dao.checkAB(applBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error. Application [" + application +  "] not found.", counterRow);
					return;
				}
			}
			
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			// A code identifies the entitlement on its own. Otherwise it is matched by name and
			// type, plus the application when one is given, plus the permission type for codes
			// below 2 other than 0, e.g. type 1.
			if(ent_code!=null && !ent_code.equals("")){
				entitlementBean.setCode(ent_code);
			}else{
				entitlementBean.setName(ent_name);
				entitlementBean.setType(typeLong);
				if(application!=null && !application.equals("")){
					entitlementBean.setApplication_name(application);
				}
				if(typeLong<2 && typeLong!=0){
					entitlementBean.setFunctionalityType_name(permission_type);
				}
			}
			try {
				entitlementBean = (EntitlementBean) dao.checkAB(entitlementBean, true);
			} catch (BackendException e) {
				logger.error(e);
				// For type 3 the message leaves out the "on Application" part; for type 1 it reads
				// "... with Type [1] on Application [X] not found."
				String opt = typeLong.longValue()==3L?"":" on Application [" + application +"]";
				errorWrite("Entitlement ["+ent_name+"] "+ent_code+" with Type ["+ent_type+"]" +
						opt +   " not found.", counterRow);
				return;
			}
			// The audit fields returned by the lookup are cleared before the bean is used as a
			// filter for findEntitlement and passed to removeResource.
			entitlementBean.setLastModUser(null);
			entitlementBean.setLastModTime(null);
			
			// The family is resolved first because its id narrows the type lookup, and the family
			// and type ids then go with the name into the resource lookup.
			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
			resFamilyBean.setName(res_family);
			try {
				resFamilyBean = (ResourceFamilyBean) dao.checkAB(resFamilyBean, true);
			} catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource Family [" + res_family +  "] not found.", counterRow);
				return;
			}
			
			ResourceTypeBean resTypeBean = new ResourceTypeBean();
			resTypeBean.setName(res_type);
			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
			try {
				resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Resource Type [" + res_type +  "] not found.", counterRow);
				return;
			}
			
			ResourceBean resBean = new ResourceBean();
			resBean.setName(res_name);
			resBean.setResourcefamily_id(resFamilyBean.getId());
			resBean.setResourcefamily_name(res_family);
			resBean.setResourcetype_id(resTypeBean.getId());
			resBean.setResourcetype_name(res_type);
			try {
				resBean = (ResourceBean) dao.checkAB(resBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Resource [" + res_name +  "] Type " + res_type+ " Family " + res_family + " not found.", counterRow);
				return;
			}
			
			// The org unit code comes from the stored user; without it the org unit lookup and the
			// inheritance check below cannot run, so the row stops.
			if(userBean.getOrganizationalunit_code()==null || userBean.getOrganizationalunit_code().equals("")){
				outWrite("Error.", counterRow);
				errorWrite("Error. Person " + user_code +  " is not assigned to any OrgUnit.", counterRow);
				return;
			}
			
			GroupBean ouBean = new GroupBean();
			// The org unit is looked up by its code within hierarchy 1.
			ouBean.setHierarchy_id(1L);
			ouBean.setCode(userBean.getOrganizationalunit_code());
			try{
				ouBean = (GroupBean) dao.checkAB(ouBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error finding OrgUnit " + userBean.getOrganizationalunit_code() +  " for Person " + user_code + ".", counterRow);
				return;
			}
			
			GroupResourceDAO orgResourceDAO = new GroupResourceDAO(logger);
			orgResourceDAO.setDAO(dao);
			BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
			try{
				// Lists the resource as it is found for the user's org unit; an empty result stops
				// the row with an error.
				blResource = orgResourceDAO.findResource(resBean, ouBean, "1", new Paging());
			}catch (BackendException e) {
				logger.error(e);
				errorWrite("Error finding Resource " + res_name +  " for OrgUnit " + ouBean.getCode(), counterRow);
				return;
			}
			if(blResource!=null && blResource.size()<1){
				errorWrite("Error. Resource " + res_name +  "  for OrgUnit " + ouBean.getCode() + " (Person " + user_code + ") not found", counterRow);
				return;
			}
			// Only the first match is examined. When its isinheritable flag is 1, the user holds
			// the resource through the org unit, so the row is skipped and nothing is removed.
			if(blResource!=null && blResource.size()>0){
				ResourceBean rBean = blResource.get(0);
				if(rBean.getIsinheritable()!=null && rBean.getIsinheritable()==1){
					errorWrite("Skip. Resource " + res_name +  " is assigned to user " + user_code + " belonging to the OU " + ouBean.getCode() + " by inheritance", counterRow);
					return;
				}
			}
			
			PersonJRDAO userDAO = new PersonJRDAO(logger);
			userDAO.setDAO(dao);
			
			BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
			try{
				// Confirms that the user holds the entitlement before looking for the resource
				// under it.
				blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean, new Paging(), "1");
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error finding Entitlement " + ent_name +  " " + ent_code + " for User " + user_code, counterRow);
				return;
			}
			if(blEntitlement != null && blEntitlement.size()<1){
				errorWrite("Error. Entitlement " + ent_name +  " " + ent_code + " for User " + user_code + " not found", counterRow);
				return;
			}
				
			BeanList<ResourceBean> blRes = new BeanList<ResourceBean>();
			try{
				// Confirms that the resource is assigned to the user under this entitlement; an
				// empty list means there is nothing to remove.
				blRes = dao.findResource(resBean, userBean, entitlementBean, 2, false, new Paging(), "1");
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error finding Resource [" + res_name + "] assigned to User " + user_code + " with Entitlement " + ent_name +  " " + ent_code, counterRow);
				return;
			}
			if(blRes != null && blRes.size()<1){
				errorWrite("Error. Resource " + res_name +  " is not assigned to User " + user_code + " with Entitlement " + ent_name +  " " + ent_code, counterRow);
				return;
			}
			
			// removeResource takes a list, so the single resolved resource is wrapped in one.
			BeanList bl = new BeanList();
			bl.add(resBean);
			try{
				dao.removeResource(userBean, entitlementBean, bl);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error removing Resource [" + res_name + "] from User " + user_code + " with Entitlement " + ent_name +  " " + ent_code, counterRow);
				return;
			}
			// Commit runs only after removeResource succeeds; every earlier return leaves the work
			// to the finally rollback.
			dao.commit();
		} catch (BackendException e) {
			// Backend errors not caught by a step's own handler, such as from setConnection or
			// commit, reach the caller after the finally block runs.
			throw e;
		} finally {
			dao.rollback(true);
		}
	}
	
	/**
	 * Resolves the type column to a numeric code: first by its text through EntitlementType.get,
	 * then by parsing it as a number. It returns null when neither lookup matches, when the text
	 * is not numeric, or when the matched type has code 0. For example, "2" not matched as text is
	 * parsed to 2L and looked up again.
	 */
	private Long getExternalType(String entType){
		EntitlementType eType = EntitlementType.get(entType);
		if(eType==null){
			try{
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}catch(NumberFormatException ex){
				return null;
			}
		}
		if(eType==null)
			return null;
		
		if(eType.getCode()==0)
			return null;
		
		return eType.getCode();
	}
	
	/**
	 * Formal checks only, with no database access. Every rule applies only when the entitlement
	 * code is blank, because a code alone later identifies the entitlement. Each failure writes
	 * its own message and returns false, and processRow then adds a general one.
	 */
	private boolean checkEntitlement(String entitlementName,
			String entitlementCode, String application, String entType, String pType, int counterRow) {

		// controllo su code/other
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				// verifica se il nome entitlement e' presente
				outWrite("Error.", counterRow);
				errorWrite("Error. Entitlement Name missing.", counterRow);
				return false;
			}
			if (entType == null || entType.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Entitlement Type missing.", counterRow);
				return false;
			}
			Long longType = getExternalType(entType);
			if(longType==null){
				errorWrite("Entitlement type MALFORMED: "+entType+" is not a valid Type.", counterRow);
				return false;
			}
			
			// A business role must have a blank application and every other type must have one;
			// for example, a business role row with an application is rejected.
			if (application == null || application.equals("")) {
				// verifica se la tipologia entitlement e' BusinessRole in caso
				// continua il proc.
				// application
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Application missing. Please insert application.", counterRow);
					return false;
				}
			} else {
				// business role non assegnabile
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
					return false;
				}
			}
			// The permission type is required for codes below 2 other than 0, the same condition
			// under which processRow adds it to the entitlement filter.
			if(longType<2 && longType!=0){
				if (pType == null || pType.equals("")) {
					errorWrite("Error. Permission Type field missing.", counterRow);
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * All three resource columns are required because processRow resolves the family, the type and
	 * then the resource by name.
	 */
	private boolean checkResource(String resName, String resType, String resFamily, int counterRow) {

		// controllo se resource e' presente
		if (resName==null || resName.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource name missing.", counterRow);
			return false;
		}
		// controllo se resource type e' presente
		if (resType==null || resType.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource type missing.", counterRow);
			return false;
		}
		// controllo se resource family e' presente
		if (resFamily==null || resFamily.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource family missing.", counterRow);
			return false;
		}

		return true;
	}
	
	
	/**
	 * One pass over the sheet.
	 */
	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}

}
