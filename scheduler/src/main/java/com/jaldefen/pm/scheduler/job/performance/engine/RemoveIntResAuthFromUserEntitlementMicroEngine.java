/*
 * Processes bulk-load rows, each naming a user, an entitlement that user holds, and an internal
 * resource (application, entitlement, org unit or risk) to detach from that user–entitlement pair.
 * For each row, doWork first validates the fields with checkEntitlement and checkIntResAuth, which
 * hands entitlement-type resources to checkEntIntRes. It then resolves the user, the entitlement,
 * the user's org unit and the resource through PersonResourceDAO.checkAB lookups, confirms the
 * assignment exists, and calls removeResource and then commit. Each detected problem adds a
 * message keyed by row number to the packet's ErrorMessages and skips that row. checkIntResAuth
 * sets the internalResType field that doWork later passes to findResource, so validation must run
 * before the lookup for every row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveIntResAuthFromUserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonResourceDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.enumerations.IntResource;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

/**
 * Removes an Internal Resource from a User + Entitlement couple.
 * 
 */
public class RemoveIntResAuthFromUserEntitlementMicroEngine extends BulkLoadMicroEngine {
	/**
	 * Holds the IntResource code for the row being processed: checkIntResAuth resets it to -1 and
	 * then sets it from the A/E/OU/R resource type, and findResource reads it. Because it is
	 * instance state, it carries over between rows and relies on checkIntResAuth running before
	 * findResource for each row.
	 */
	private int internalResType; // => the actual internal resource type

	
	/**
	 * Remove an internal resource from Entitlement-User couple (if any)
	 * @param   properties	properties contains environment settings and some parameters of the current job
	 * @param   packet		block of data loaded from the input file
	 * @return  The information about errors occurred during the call of this method
	 * @throws  Exception
	 */
	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
		// The packet must be a BulkLoadPacket, or the cast throws. Messages are added to the
		// packet's own ErrorMessages object, and that same object is returned at the end.
		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();

		// The user doing the import
		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

		// Main cycle on packet elements
		for (int i = 0; i < packet.getSize(); i++) {
			// Each element is a BulkRow whose columns are read by the dispatcher's key constants.
			// Any field may be null, so the checks below treat null and empty alike.
			BulkRow row = (BulkRow) packet.getElement(i);				

			// Here the user code is the only field checked directly. The entitlement and resource
			// fields go through the check methods before any database work.
			String user_code = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.USER_CODE);
			String ent_name = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.ENTITLEMENT_NAME);
			String ent_code = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.ENTITLEMENT_CODE);
			String ent_type = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.ENTITLEMENT_TYPE);
			String application = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.ENTITLEMENT_APPLICATION);
			String permission_type = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.PERMISSION_TYPE);
			String res_auth_name = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_AUTH_NAME);
			String res_auth_type = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_AUTH_TYPE);
			String res_auth_code = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_AUTH_CODE);
			String res_spec_1 = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_SPEC_1);
			String res_spec_2 = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_SPEC_2);
			String res_spec_3 = (String) row.get (RemoveIntResAuthFromUserEntitlementDispatcher.RES_SPEC_3);
			
			// If User is empty, there is nothing to do
			if (isEmpty(user_code))
				errorMessages.addMessage("Error. User code missing.", row.getRowNumber());
			else {
				// Check Entitlement
				if (!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, errorMessages, row))
					continue;
	
				// Check IntResAuth
				if (!checkIntResAuth(res_auth_name, res_auth_type, res_auth_code, res_spec_1, res_spec_2, res_spec_3, errorMessages, row))
					continue;
	
				// A new DAO is created for each row that passes validation, so no connection or
				// transaction is shared between rows.
				PersonResourceDAO dao = new PersonResourceDAO(logger);
				
				// The finally block runs on every exit from this try, including each continue. So
				// rollback(true) follows every row that gets this far, after commit on success and
				// in place of it otherwise.
				try {
					// Check Entitlement type (it comes as an alias). If it's not valid, discard this entitlement.
					Long typeLong = getExternalType(ent_type);
					// A null type can only reach this point when an entitlement code is present,
					// because checkEntitlement rejects a missing or invalid type when the code is
					// empty. With a code, the type only steers later branches. The value 9 fails
					// both the <3 and <2 tests, so no application lookup and no permission type
					// are applied.
					if (typeLong==null)
						if (ent_code==null || ent_code.equals(""))
							continue;
						else typeLong = 9L; // set the type to generic (no matter for search on code)
					
					// Init the connection
					dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
	
					// Search User
					UserBean userBean = new UserBean();
					// checkAB returns the loaded bean that matches the criteria. A
					// BackendException is reported as "user not found" and the row is skipped.
					userBean.setCode(user_code);
					try {
						userBean = (UserBean) dao.checkAB(userBean, true);
					}
					catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error. User [" + user_code + "] not found.", row.getRowNumber());
						continue;
					}
	
					// Search application
					if (typeLong<3 && typeLong!=0) { // APPLICAZIONE, FUNZIONALITA, RUOLO
						// Only types 1 and 2 reach this block (below 3 and not 0). The result is
						// not used afterwards; the lookup works as an existence check, so an
						// unknown application skips the row before the entitlement search.
						ApplicationBean applBean = new ApplicationBean();
						applBean.setName(application);
						try {
							applBean = (ApplicationBean) dao.checkAB(applBean, true);
						}
						catch (BackendException e) {
							logger.error(e);
							errorMessages.addMessage("Error. Application [" + application + "] not found.", row.getRowNumber());
							continue;
						}
					}
					
					// Search Entitlement
					EntitlementBean entitlementBean = new EntitlementBean();
					entitlementBean.setFulFilled(true);
					// A code takes precedence. Without one, the entitlement is searched by name
					// and type, plus the application when given and the permission type for type 1
					// (below 2 and not 0).
					if (ent_code != null && !ent_code.equals(""))
						entitlementBean.setCode(ent_code);
					else {
						entitlementBean.setName(ent_name);
						entitlementBean.setType(typeLong);
						if (application!=null && !application.equals(""))
							entitlementBean.setApplication_name(application);
						if (typeLong<2 && typeLong!=0) // => fnz/job role (+any)
							entitlementBean.setFunctionalityType_name(permission_type);
					}
					try {
						entitlementBean = (EntitlementBean) dao.checkAB(entitlementBean, true);
					}
					catch (BackendException e) {
						logger.error(e);
						// For type 3 the message leaves out the application part, matching the
						// search criteria, which then carry no permission type.
						String opt = typeLong==3 ? "" : " on Application [" + application + "]";
						errorMessages.addMessage("Entitlement [" + ent_name + "] " + ent_code + " with Type [" + ent_type + "]" + opt + " not found.", row.getRowNumber());
						continue;
					}
					// Blank the entitlement other fields
					entitlementBean.setLastModUser(null);
					entitlementBean.setLastModTime(null);
				
					// search User's Org Unit
					if (userBean.getOrganizationalunit_code() == null || userBean.getOrganizationalunit_code().equals("")) {
						// A user without an org unit code is rejected here, before any org-unit
						// lookup.
						errorMessages.addMessage("Error. Person " + user_code + " is not assigned to any OrgUnit." , row.getRowNumber());
						continue;
					}
					GroupBean ouBean = new GroupBean ();
					// The user's org unit is looked up by code within hierarchy id 1, the same
					// hierarchy used for OU-type resources below. The resulting bean only serves
					// as an existence check.
					ouBean.setHierarchy_id(1L);
					ouBean.setCode(userBean.getOrganizationalunit_code());
					try {
						ouBean = (GroupBean) dao.checkAB(ouBean, true);
					}
					catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error finding OrgUnit " + userBean.getOrganizationalunit_code() + " for Person " + user_code + ".", row.getRowNumber());
						continue;
					}
					
					// Look for Entitlement in User
					PersonJRDAO userDAO = new PersonJRDAO (logger);
					// The connected DAO is handed over so that the entitlement search uses the
					// connection opened above.
					userDAO.setDAO(dao);
					BeanList<EntitlementBean> blEntitlement = new BeanList();
					try {
						blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean, new Paging(), "1");
					}
					catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error finding Entitlement " + ent_name + " " + ent_code + " for User " + user_code, row.getRowNumber());
						continue;
					}
	
					// check whether the User is assigned to the Entitlement
					if (blEntitlement != null)
						if (blEntitlement.size()<1) {
							// Only an empty list stops the row. A null result passes through as if
							// the assignment existed.
							errorMessages.addMessage("Error. Entitlement " + ent_name + " " + ent_code + " for User " + user_code + " not found" , row.getRowNumber());
							continue;
						}
												
					// Fill internal resource
					BeanList blResources = new BeanList();

					// Resource = APPLICATION
					if (res_auth_type.equalsIgnoreCase("A")) {
						// res_auth_type is non-null and equal, ignoring case, to exactly one of A,
						// E, OU or R after checkIntResAuth. So exactly one of these four branches
						// runs and blResources ends up holding a single bean.
						ApplicationBean appBean = new ApplicationBean();
						appBean.setName (res_auth_name);
						try {
							appBean = (ApplicationBean) dao.checkAB(appBean, true);
						}
						catch (BackendException e) {
							logger.error(e);
							errorMessages.addMessage("Error. Internal Resource (Application) " + res_auth_name + " not found.", row.getRowNumber());
							continue;
						}
						blResources.add(appBean);
					}
					
					// Resource = ENT
					if (res_auth_type.equalsIgnoreCase("E")) {
						// Check Entitlement type (it comes as an alias). If it's not valid, discard this entitlement.
						Long intResEntTypeLong = getExternalType(res_spec_1);
						// The resource's entitlement fields are shifted: res_spec_1 is the type,
						// res_spec_2 the application and res_spec_3 the permission type, matching
						// the argument order given to checkEntIntRes. The same fallback to 9
						// applies when a code is present.
						if (intResEntTypeLong==null)
							if (res_auth_code==null || res_auth_code.equals(""))
								continue;
							else intResEntTypeLong = 9L; // set the type to generic (no matter for search on code)
						
						// search application (only for types below 3)
						if (intResEntTypeLong<3 && intResEntTypeLong!=0) { // APPLICAZIONE, FUNZIONALITA, RUOLO
							ApplicationBean aBean = new ApplicationBean();
							aBean.setName(res_spec_2);
							try {
								aBean = (ApplicationBean) dao.checkAB(aBean, true);
							}
							catch (BackendException e) {
								logger.error(e);
								errorMessages.addMessage("Error. Application " + res_spec_2 + " for Internal Resource " + res_auth_name + " " + res_auth_code + " not found.", row.getRowNumber());
								continue;
							}
						}
	
						// The same search rules as for the main entitlement apply: the code wins,
						// and otherwise the name, type, optional application and, for type 1, the
						// permission type are used.
						EntitlementBean entBean = new EntitlementBean();
						entBean.setFulFilled(true);
						if (res_auth_code != null && !res_auth_code.equals(""))
							entBean.setCode(res_auth_code);
						else {
							entBean.setName(res_auth_name);
							entBean.setType(intResEntTypeLong);
							if (res_spec_2!=null && !res_spec_2.equals(""))
								entBean.setApplication_name(res_spec_2);
							if (intResEntTypeLong<2 && intResEntTypeLong!=0) // => fnz/job role (+any)
								entBean.setFunctionalityType_name(res_spec_3);
						}
						try {
							entBean = (EntitlementBean) dao.checkAB(entBean, true);
						}
						catch (BackendException e) {
							logger.error(e);
							String opt = intResEntTypeLong==3 ? "" : " on Application [" + res_spec_2 + "]";
							errorMessages.addMessage("Internal Resource Entitlement " + res_auth_name + " " + res_auth_code + " with Type [" + res_spec_1 + "]" + opt + " not found.", row.getRowNumber());
							continue;
						}
						// Blank the Resource Entitlement other fields
						entBean.setLastModUser(null);
						entBean.setLastModTime(null);
						
						blResources.add(entBean);
					}
					
					// Resource = OU
					if (res_auth_type.equalsIgnoreCase("OU")) {
						// The org-unit resource is identified only by its code within hierarchy 1.
						// The name is not used for the lookup.
						GroupBean orgUnitBean = new GroupBean();
						orgUnitBean.setHierarchy_id(1L);
						orgUnitBean.setCode(res_auth_code);
						try {
							orgUnitBean = (GroupBean) dao.checkAB(orgUnitBean, true);
						}
						catch (BackendException e) {
							logger.error(e);
							errorMessages.addMessage("Error. Internal Resource (OrgUnit) " + res_auth_code + " not found.", row.getRowNumber());
							continue;
						}
						blResources.add(orgUnitBean);
					}
	
					// Resource = RISK
					if (res_auth_type.equalsIgnoreCase("R")) {
						// A risk is identified by its name together with its environment taken
						// from res_spec_2, which checkIntResAuth requires to be non-empty.
						RiskBean riskBean = new RiskBean();
						riskBean.setName(res_auth_name);
						riskBean.setEnvironment_name(res_spec_2);
						try {
							riskBean = (RiskBean) dao.checkAB(riskBean, true);
						}
						catch (BackendException e) {
							logger.error(e);
							errorMessages.addMessage("Error. Internal Resource (Risk) " + res_auth_name + " on Environment " + res_spec_2 + " not found.", row.getRowNumber());
							continue;
						}
						blResources.add(riskBean);
					}
					
					// Search internal resources assigned
					BeanList<ResourceBean> blIntRes = new BeanList();
					try {
						// get(0) is the single resource added above. internalResType tells
						// findResource which kind it is: for example, an "OU" row passes
						// IntResource.ORGUNIT's code.
						blIntRes =  dao.findResource((AbstractBean)blResources.get(0), 
								userBean, entitlementBean, internalResType, false, new Paging(), "1");
					}
					catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error finding Internal Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type + " assigned to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, row.getRowNumber());
						continue;
					}
					
					// As with the entitlement check, only an empty list means "not assigned"; a
					// null result goes on to the removal.
					if (blIntRes != null)
						if (blIntRes.size()<1) {
							errorMessages.addMessage("Error. Internal Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type + " is not assigned to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, row.getRowNumber());
							continue;
						}
						
					try {
						// The whole list, holding one bean, is removed from the user–entitlement
						// pair. A failure skips the commit, so the finally block's rollback
						// discards any partial change.
						dao.removeResource(userBean, entitlementBean, blResources);
					}
					catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error removing Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type + " from User " + user_code + " with Entitlement " + ent_name + " " + ent_code, row.getRowNumber());
						continue;
					}
					// The commit is reached only when every lookup and the removal have succeeded.
					// Each earlier continue bypasses it.
					dao.commit();
				}
				catch (Exception e) {
					// Any other exception, such as a connection failure or a failed cast, ends
					// this row with a generic message, and the loop moves on to the next row.
					logger.error(e);
					errorMessages.addMessage("Error removing internal Resource." , row.getRowNumber());
				}
				finally {
					dao.rollback(true);
				}
			}
		}
		// Messages from every row are collected in this one object, including rows skipped by
		// validation.
		return errorMessages;
	}

	/**
	 * getExternalType
	 * Translates the entitlement type from alias to database Long
	 * @param entType: the Enumeration alias.
	 * @return null if the Enumeration is invalid.
	 */
	private Long getExternalType (String entType) {
		// Resolution tries the alias first and then a numeric code. For example, an unknown alias
		// "5" is parsed as 5 and looked up as a long, while an unknown non-numeric string fails
		// parsing and yields null.
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) { // not found by string representation => search for long
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		if (eType == null)
			return null;
		// Code 0 (ANY) is reported as invalid. Callers therefore never receive 0 from here,
		// although they still test for it.
		if (eType.getCode()==0) // (ANY)
			return null;
		return eType.getCode();
	}

	/**
	 * checkEntitlement
	 * Checks the entitlementName (or entitlementCode) is present and is not wrong;
	 * if is empty or wrong, adds a message.
	 * @param entitlementName
	 * @param entitlementCode
	 * @param application
	 * @param entType
	 * @param pType
	 * @param errorMessages
	 * @param row
	 * @return Whether the Entitlement is ok for execution in ME processing.
	 */
	private boolean checkEntitlement (
			String entitlementName, String entitlementCode, String application, String entType, String pType, 
			ErrorMessages errorMessages, BulkRow row){
		
		// When a code is present, every other check is skipped: the code alone identifies the
		// entitlement, and doWork searches by code only.
		if (isEmpty(entitlementCode)) {
			if (isEmpty(entitlementName)) {
				errorMessages.addMessage("The Entitlement name is missing." , row.getRowNumber());
				return false;
			}
			
			if (isEmpty(entType)) {
				errorMessages.addMessage("The Entitlement Type is missing." , row.getRowNumber());
				return false;
			}
			Long longType = getExternalType(entType);
			if (longType == null) {
				errorMessages.addMessage("The Entitlement type is not formed correctly: " + entType + " is not a valid Type." , row.getRowNumber());
				return false;
			}
			
			// The application rule depends on the type. It is required for every type except
			// business role, and it must be blank for business role.
			if (isEmpty(application)) {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("The Application is missing.", row.getRowNumber());
					return false;
				}
			} else {				
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("The Business Role is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
			}
		
			// The permission type is required only for type codes below 2 other than 0, which are
			// the same types for which doWork puts it into the search.
			if (longType<2 && longType!=0) { // => fnz/job role (+any)
				if (pType==null || pType.equals("")) {
					errorMessages.addMessage("The Permission Type is missing.", row.getRowNumber());
					return false;
				}				
			}
		}
		return true;
	}
	
	/**
	 * checkIntResAuth
	 * Checks the missing information for an Internal Resource, and discerns the resource type.
	 */
	private boolean checkIntResAuth (
			String res_auth_name, String res_auth_type, String res_auth_code, 
			String res_spec_1, String res_spec_2, String res_spec_3,
			ErrorMessages errorMessages, BulkRow row) {
		
		// default value
		internalResType=-1;
		
		// null
		if (res_auth_type==null) {
			// A missing type gets the same message as an unknown type.
			errorMessages.addMessage ("Error. Internal Resource Type MALFORMED.", row.getRowNumber());
			return false;
		}

		// not valid
		if (!res_auth_type.equalsIgnoreCase("A") && !res_auth_type.equalsIgnoreCase("E") && 
				!res_auth_type.equalsIgnoreCase("OU") && !res_auth_type.equalsIgnoreCase("R")) {
			// Only A, E, OU and R are accepted, ignoring case; any other value rejects the row.
			errorMessages.addMessage ("Error. Internal Resource Type MALFORMED.", row.getRowNumber());
			return false;
		}
		
		// ---------------------------------
		// application-type internal resource
		if (res_auth_type.equalsIgnoreCase("A")) {
			// application name null
			if (res_auth_name==null || res_auth_name.equals("")) {
				errorMessages.addMessage ("Error. Internal Resource (Application name) missing.", row.getRowNumber());
				return false;
			}
			// Each accepted letter maps to one IntResource code. Entitlement resources always map
			// to JOBROLE, whatever the entitlement type given in res_spec_1.
			internalResType = (int)IntResource.APPLICATION.getCode();
		}

		// entitlement-type internal resource
		if (res_auth_type.equalsIgnoreCase("E")) {
			// The fields are passed in reordered: res_spec_2 as the application, res_spec_1 as the
			// type and res_spec_3 as the permission type.
			if (!checkEntIntRes(res_auth_name, res_auth_code, res_spec_2, res_spec_1, res_spec_3, errorMessages, row))
				return false;
			internalResType = (int)IntResource.JOBROLE.getCode();
		}

		// orgunit-type internal resource
		if (res_auth_type.equalsIgnoreCase("OU")) {
			// orgunit code null
			if (res_auth_code==null || res_auth_code.equals("")) {
				// An org-unit resource needs only its code; the name is not checked.
				errorMessages.addMessage ("Error. Internal Resource (OrgUnit code) missing.", row.getRowNumber());
				return false;
			}
			internalResType = (int)IntResource.ORGUNIT.getCode();
		}

		// risk-type internal resource
		if (res_auth_type.equalsIgnoreCase("R")) {
			if (res_auth_name==null || res_auth_name.equals("")) {
				errorMessages.addMessage ("Error. Internal Resource (Risk name) missing.", row.getRowNumber());
				return false;
			}
			// A risk needs both a name and an environment, because doWork looks it up by the two
			// together.
			if (res_spec_2==null || res_spec_2.equals("")) {
				errorMessages.addMessage ("Error. Internal Resource (Risk Environment) missing.", row.getRowNumber());
				return false;
			}
			internalResType = (int)IntResource.RISK.getCode();
		}
		return true;
	}

	/**
	 * Check whether the Entitlement violates the data model 
	 */
	private boolean checkEntIntRes (
			String entitlementName, String entitlementCode, String application, 
			String entType, String pType, ErrorMessages errorMessages, BulkRow row){
				
				// The same rules as checkEntitlement apply, with resource-specific messages: a
				// code alone is enough, and otherwise name, type, the application rule and the
				// permission type are checked in that order.
				if (isEmpty(entitlementCode)) {
					if (isEmpty(entitlementName)) {
						errorMessages.addMessage("Error. Internal Resource (Entitlement Name) missing.", row.getRowNumber());
						return false;
					}
					
					if (isEmpty(entType)) {
						errorMessages.addMessage("Error. Internal Resource (Entitlement Type) missing.", row.getRowNumber());
						return false;
					}
					Long longType = getExternalType(entType);
					if (longType == null) {
						errorMessages.addMessage("Internal Resource (Entitlement Type) type is not formed correctly: " + entType + " is not a valid Type.", row.getRowNumber());
						return false;
					}
					
					if (isEmpty(application)) {
						if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
							errorMessages.addMessage("Error. Internal Resource Application field for Entitlement missing. Please insert application.", row.getRowNumber());
							return false;
						}
					} else {				
						if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
							errorMessages.addMessage("Error. Internal Resource (Business Role type) is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
							return false;
						}
					}
				
					if (longType<2 && longType!=0) { // => fnz/job role (+any)
						if (pType==null || pType.equals("")) {
							errorMessages.addMessage("Error. Internal Resource Permission Type field for Entitlement missing.", row.getRowNumber());
							return false;
						}				
					}
				}
				return true;
		}
	
}
