/*
 * Bulk-load engine that, for each spreadsheet row in a packet, attaches an internal resource to an
 * entitlement a user already holds. Each row is first checked formally by checkEntitlement and
 * checkIntResAuth. The user, the entitlement, the user's org unit and the resource are then
 * resolved one by one through PersonResourceDAO.checkAB. PersonJRDAO.findEntitlement confirms that
 * the user holds the entitlement before addResource and commit run. Failures are added against the
 * row number to the packet's ErrorMessages and the loop moves on to the next row. getExternalType
 * turns a type name or number into the numeric code that the checks and doWork branch on.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddIntResAuth2UserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonResourceDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class AddIntResAuth2UserEntitlementMicroEngine extends BulkLoadMicroEngine {
	
	/**
	 * Returns the packet's own ErrorMessages object with messages added, not a new one; a row that
	 * is written successfully adds no message. Each row creates its own PersonResourceDAO and
	 * opens its connection, then commits or rolls back before the next row starts.
	 */
	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
		BulkLoadPacket iuPacket = (BulkLoadPacket)packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		
		// reading the user who is running the job
		String dbUser = (String)properties.get(JobKey.DBUSER.getValue());
		
		// Rows are handled in packet order; the validation failures below use continue before any
		// DAO exists, so a rejected row never opens a connection.
		for (int i = 0; i < packet.getSize(); i++) {
			
			BulkRow row = (BulkRow)packet.getElement(i);
			
			String user_code = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.USER_CODE);
			
			String ent_name = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.ENTITLEMENT_NAME);
			String ent_code = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.ENTITLEMENT_CODE);
			String ent_type = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.ENTITLEMENT_TYPE);
			String application = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.ENTITLEMENT_APPLICATION);
			String permission_type = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.PERMISSION_TYPE);
			
			String res_auth_name = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_AUTH_NAME);
			String res_auth_type = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_AUTH_TYPE);
			String res_auth_code = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_AUTH_CODE);
			// The three spec cells mean different things per resource type: for E they are the
			// entitlement type, application and permission type, and for R res_spec_2 is the risk
			// environment.
			String res_spec_1 = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_SPEC_1);
			String res_spec_2 = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_SPEC_2);
			String res_spec_3 = (String)row.get(AddIntResAuth2UserEntitlementDispatcher.RES_SPEC_3);
			
			if (isEmpty(user_code)) {
				errorMessages.addMessage("Error. User code missing.", row.getRowNumber());
				continue;
			}
			
			// A row with an entitlement code passes whatever else it holds. Both the specific
			// message from the check and this general one are added, so a rejected row shows two
			// messages.
			if (!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, errorMessages, row)) {
				errorMessages.addMessage("Error in Formal Checks for Entitlement!", row.getRowNumber());
				continue;
			}
			// As with the entitlement check, a failure here leaves one message from
			// checkIntResAuth plus this summary message for the same row.
			if (!checkIntResAuth(res_auth_name, res_auth_type, res_auth_code, res_spec_1, res_spec_2, res_spec_3, errorMessages, row)) {
				errorMessages.addMessage("Error in Formal Checks for Internal Resource!", row.getRowNumber());
				continue;
			}
			
//			View/Connect to Database
			PersonResourceDAO dao = new PersonResourceDAO(logger);

			// A continue inside this try still runs the finally block, so every row that reaches
			// this point ends with rollback(true), a committed one included.
			try {
				
				// Example: text that matches no EntitlementType name and is not a number, such as
				// "abc", yields null.
				Long typeLong = getExternalType(ent_type);
				
				// checkEntitlement already rejects an empty code with an unrecognised type, so a
				// null type here comes with a code; 9 is then used only to choose branches, which
				// means no application is resolved and no permission type is set.
				if (typeLong == null) {
//					entitlement type not found: the Entitlement code is used.
					if (ent_code==null || ent_code.equals(""))
						continue;
					typeLong = 9L;
				}

				// connection management
				dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

				// Read User
				UserBean userBean = new UserBean();
				userBean.setCode(user_code);
				
				try {
					// checkAB receives a probe bean holding only the search key, and the bean it
					// returns replaces the probe. A BackendException is reported as the user not
					// being found and the row is dropped.
					userBean = (UserBean)dao.checkAB(userBean, true);
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error. User ["+user_code+"] not found.", row.getRowNumber());
					continue;
				}

				ApplicationBean applBean = null;
				
				// Only types below 3 other than 0 resolve the application, and the result only
				// confirms that it exists; the entitlement search below takes the application name
				// straight from the row, not from this bean.
				if (typeLong<3 && typeLong!=0) {
//					application is mandatory (except if entitlement type is the Business role type)
					// Application name is set
					applBean = new ApplicationBean();
					applBean.setName(application);
					
					try {
						applBean = (ApplicationBean)dao.checkAB(applBean, true);
					} catch (BackendException ex) {
						logger.error(ex);
						errorMessages.addMessage("Error. Application [" + application + "] not found.", row.getRowNumber());
						continue;
					}
				}

				// Read Entitlement
				EntitlementBean entitlementBean = new EntitlementBean();
				entitlementBean.setFulFilled(true);
				
				// Without a code, the entitlement is searched by name, type, the application if
				// given and, for types below 2, the permission type. With a code, only the code is
				// set and those other cells are ignored.
				if (ent_code==null || ent_code.equals(""))
				{
					entitlementBean.setName(ent_name);
					entitlementBean.setType(typeLong);
					
					if (application != null && !application.equals(""))
						entitlementBean.setApplication_name(application);
				
					if (typeLong<2 && typeLong!=0) {
//						permission_type is mandatory (except if entitlement type is 2 or above)
						entitlementBean.setFunctionalityType_name(permission_type);
					}
				} else {
//					Entitlement Code is not empty: find it on database
					entitlementBean.setCode(ent_code);
				}
								
				try {
					entitlementBean = (EntitlementBean)dao.checkAB(entitlementBean, true);
				} catch (BackendException ex) {
					logger.error(ex);
					// For type 3 the message leaves out the application part; for any other type
					// it names the application cell, even when that cell is empty.
					String opt = (typeLong==3)?"":" on Application ["+ application + "]";
					errorMessages.addMessage("Entitlement [" + ent_name + "] " + ent_code + " with Type [" + ent_type + "]" + opt + " not found.", row.getRowNumber());
					continue;
				}
				
				
				// The loaded entitlement's modification user and time are cleared before the bean
				// is passed to findEntitlement and addResource.
				entitlementBean.setLastModUser(null);
				entitlementBean.setLastModTime(null);
				
//				Get new OrgUnit
				if (userBean.getOrganizationalunit_code()==null || userBean.getOrganizationalunit_code().equals("")) {
					// A user without an org unit code is rejected before the org unit or the
					// resource is resolved.
					errorMessages.addMessage("Error. Person " + user_code + " is not assigned to any OrgUnit.", row.getRowNumber());
					continue;
				}
				
				// The org unit is looked up by code in hierarchy 1; the resulting bean is not used
				// later, so this step only confirms that the unit exists.
				GroupBean ouBean = new GroupBean();
				ouBean.setHierarchy_id(1L);
				ouBean.setCode(userBean.getOrganizationalunit_code());
				
				try {
					ouBean = (GroupBean)dao.checkAB(ouBean, true);
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error finding OrgUnit " + userBean.getOrganizationalunit_code() + " for Person "+ user_code +".", row.getRowNumber());
					continue;
				}
				
//				Finds Entitlement for this user and raise an error if not found
				PersonJRDAO userDAO = new PersonJRDAO(logger);
				// The person DAO is handed the DAO whose connection was opened above, so the
				// entitlement search runs on that connection.
				userDAO.setDAO(dao);
				
				BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
				try {
					blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean, new Paging(), "1");
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error finding Entitlement " + ent_name + " "+ ent_code + " for User " + user_code, row.getRowNumber());
					continue;
				}
				
				// Only a non-null, empty result rejects the row as the user not holding the
				// entitlement.
				if (blEntitlement != null && blEntitlement.size()<1) {
					errorMessages.addMessage("Error. Entitlement " + ent_name + " "+ ent_code + " for User " + user_code + " not found", row.getRowNumber());
					continue;
				}
				
				// checkIntResAuth allows only A, E, OU or R, compared case-insensitively, so
				// exactly one of the four blocks below runs and a row that reaches addResource
				// carries exactly one bean.
				BeanList blResources = new BeanList();
				
				// Type A: the resource is the application named in res_auth_name.
				if(res_auth_type.equalsIgnoreCase("A")) {
					
					ApplicationBean appBean = new ApplicationBean();
					appBean.setName(res_auth_name);
					
					try {
						
						appBean = (ApplicationBean)dao.checkAB(appBean, true);
						
					} catch (BackendException ex) {
						logger.error(ex);
						errorMessages.addMessage("Error. Internal Resource (Application) " + res_auth_name + " not found.", row.getRowNumber());
						continue;
					}

	                blResources.add(appBean);
				}
				
				// Type E: the resource is itself an entitlement, resolved like the main one but
				// from res_auth_code, res_auth_name and the three spec cells.
				if((res_auth_type.equalsIgnoreCase("E"))) {
					
					Long intResEntTypeLong = getExternalType(res_spec_1);
					
					// checkEntIntRes already demands a valid type when res_auth_code is empty, so
					// a null here comes with a code and 9 is used.
					if (intResEntTypeLong == null) {
//						entitlement type not found: the Entitlement code is used.
						if (res_auth_code==null || res_auth_code.equals("")){
							continue;
						}
						intResEntTypeLong = 9L;
					}
					
						// This lookup only proves that the res_spec_2 application exists; entBean
						// takes the application name directly from res_spec_2.
						if (intResEntTypeLong < 3 && intResEntTypeLong!=0) {
//							application is mandatory (except if entitlement type 3)
//							Application name is set
							ApplicationBean aBean = new ApplicationBean();
							aBean.setName(res_spec_2);
							
							try {	
								aBean = (ApplicationBean)dao.checkAB(aBean, true);
							} catch (BackendException ex) {
								logger.error(ex);
								errorMessages.addMessage("Error. Application " + res_spec_2 + " for Internal Resource " + res_auth_name + " " + res_auth_code + " not found.", row.getRowNumber());
								continue;
							}
						}

					EntitlementBean entBean = new EntitlementBean();
					entBean.setFulFilled(true);
					
					if (res_auth_code==null || res_auth_code.equals("")) {
						entBean.setName(res_auth_name);
						entBean.setType(intResEntTypeLong);
						
						if (res_spec_2 != null && !res_spec_2.equals(""))
							entBean.setApplication_name(res_spec_2);
					
						if (intResEntTypeLong < 2 && intResEntTypeLong!=0) {
//							permission_type is mandatory (except if entitlement type is 2 or above)
							entBean.setFunctionalityType_name(res_spec_3);
						}
					} else {
//						Entitlement Code is not empty: find it on database
						entBean.setCode(res_auth_code);
					}
									
					try {
						entBean = (EntitlementBean)dao.checkAB(entBean, true);
					} catch (BackendException ex) {
						logger.error(ex);
						String opt = (intResEntTypeLong==3)?"":" on Application ["+ res_spec_2 + "]";
						errorMessages.addMessage("Internal Resource Entitlement " + res_auth_name + " "+ res_auth_code + " with Type [" + res_spec_1 + "]" + opt + " not found.", row.getRowNumber());
						continue;
					}
				
					entBean.setLastModUser(null);
					entBean.setLastModTime(null);
					
	                blResources.add(entBean);
				}
				
				// Type OU: the org unit is looked up by res_auth_code in hierarchy 1, and
				// res_auth_name is not used.
				if(res_auth_type.equalsIgnoreCase("OU")) {

					GroupBean orgUnitBean = new GroupBean();
					orgUnitBean.setHierarchy_id(1L);
					orgUnitBean.setCode(res_auth_code);
					
					try {
						
						orgUnitBean = (GroupBean)dao.checkAB(orgUnitBean, true);
						
					} catch (BackendException ex) {
						logger.error(ex);
						errorMessages.addMessage("Error. Internal Resource (OrgUnit) " + res_auth_code + " not found.", row.getRowNumber());
						continue;
					}

	                blResources.add(orgUnitBean);
				}
				
				// Type R: the risk is found by name together with the environment from res_spec_2;
				// checkIntResAuth requires both.
				if(res_auth_type.equalsIgnoreCase("R")) {

					RiskBean riskBean = new RiskBean();
					riskBean.setName(res_auth_name);
					riskBean.setEnvironment_name(res_spec_2);
					
					try {	
						riskBean = (RiskBean)dao.checkAB(riskBean, true);	
					} catch (BackendException ex) {
						logger.error(ex);
						errorMessages.addMessage("Error. Internal Resource (Risk) " + res_auth_name + " on Environment " + res_spec_2 + " not found.", row.getRowNumber());
						continue;
					}

	                blResources.add(riskBean);
				}
				
				// Links the one-bean resource list to the user's entitlement. A failure drops the
				// row with a message naming the resource, the user and the entitlement.
				try {
					dao.addResource(userBean, entitlementBean, blResources);
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error adding Resource " + res_auth_name + " "+ res_auth_code + " of type " + res_auth_type + " to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, row.getRowNumber());
					continue;
				}
				
				// Commit is reached only after addResource succeeds; every earlier continue leaves
				// the row to the rollback in finally.
				dao.commit();
			} catch (Exception ex) {
				// Any other exception from the connection or lookups, unchecked ones included, is
				// recorded with this generic message and the loop goes on.
				logger.error(ex);
				errorMessages.addMessage("Error adding Resource.", row.getRowNumber());
			} finally {
				// Runs on every path out of the try: after commit, after each continue and after
				// the generic catch.
				dao.rollback(true);
			}
		}
		return errorMessages;
	}

	/**
	 * Tries the text first as an EntitlementType name and then as a number looked up by code. It
	 * returns null when neither matches, when the text is not a number, or when the matched type's
	 * code is 0, so callers never receive 0.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType==null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		
		if (eType==null) {
			return null;
		}
		if (eType.getCode().longValue()==0L )
		{
			return null;
		}
		
		return eType.getCode();
	}
	
	/**
	 * Validates the main entitlement cells only when the code is empty; a row with a code returns
	 * true without any check. The rules, in order: name present, type present, type valid,
	 * application required unless the type is the business role and forbidden when it is, and a
	 * permission type for types below 2. It stops at the first failing rule with one message.
	 */
	private boolean checkEntitlement(String entitlementName, String entitlementCode, String application, String entType, String pType, ErrorMessages errorMessages, BulkRow row) {
		if (isEmpty(entitlementCode)) {
			if (isEmpty(entitlementName)) {
				errorMessages.addMessage("The Entitlement name is missing.", row.getRowNumber());
				return false;
			} else if (isEmpty(entType)) {
				errorMessages.addMessage("The Entitlement Type is missing.", row.getRowNumber());
				return false;
			} else {
				Long longType = getExternalType(entType);
				if (longType==null) {
					errorMessages.addMessage("The Entitlement type is not formed correctly: " + entType + " is not a valid Type.", row.getRowNumber());
					return false;
				} else if (isEmpty(application)){
					if (longType.longValue()!=EntitlementType.BUSINESS_ROLE.getCode().longValue()){
						errorMessages.addMessage("The Application is missing.", row.getRowNumber());
						return false;
					}
				} else if (longType.longValue()==EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("The Business Role is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
				if (longType<2 && longType!=0 && (pType==null || pType.equals(""))) {
					errorMessages.addMessage("The Permission Type is missing.", row.getRowNumber());
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * A null or unrecognised resource type fails, and the comparison ignores case, so "ou" passes
	 * as OU. A needs only the name, OU only the code, R both the name and res_spec_2, and E is
	 * delegated to checkEntIntRes.
	 */
	private boolean checkIntResAuth (String res_auth_name, String res_auth_type, String res_auth_code, 
			String res_spec_1, String res_spec_2, String res_spec_3, ErrorMessages errorMessages, BulkRow row) {
		
		// Checking Internal Resource
		if (res_auth_type==null) {
			errorMessages.addMessage("Error. Internal Resource Type is not formed correctly.", row.getRowNumber());
			return false;
		} else if (!((res_auth_type.equalsIgnoreCase("A")) || (res_auth_type.equalsIgnoreCase("E")) || (res_auth_type.equalsIgnoreCase("OU")) || (res_auth_type.equalsIgnoreCase("R")))){
			errorMessages.addMessage("Error. Internal Resource Type is not formed correctly.", row.getRowNumber());
			return false;
		} else if (res_auth_type.equalsIgnoreCase("A") && isEmpty(res_auth_name)){			
			errorMessages.addMessage("Error. Internal Resource (Application name) missing.", row.getRowNumber());
			return false;
		} else if (res_auth_type.equalsIgnoreCase("E")) {
			// The arguments are reordered to match checkEntIntRes: res_spec_2 is passed as the
			// application, res_spec_1 as the type and res_spec_3 as the permission type.
			if(!checkEntIntRes(res_auth_name, res_auth_code, res_spec_2, res_spec_1, res_spec_3, errorMessages, row))
				return false;
		} else if (res_auth_type.equalsIgnoreCase("OU") && isEmpty(res_auth_code)){
			errorMessages.addMessage("Error. Internal Resource (OrgUnit code) missing.", row.getRowNumber());
			return false;
		} else if (res_auth_type.equalsIgnoreCase("R")) {
			if (isEmpty(res_auth_name)){
				errorMessages.addMessage("Error. Internal Resource (Risk name) missing.", row.getRowNumber());
				return false;
			} else if (isEmpty(res_spec_2)){
				errorMessages.addMessage("Error. Internal Resource (Risk Environment) missing.", row.getRowNumber());
				return false;
			}
		}
				
		return true;
	}
	
	/**
	 * Applies the same rules as checkEntitlement with messages worded for the internal resource; a
	 * non-empty code again skips every check.
	 */
	private boolean checkEntIntRes (String entitlementName, String entitlementCode, String application, String entType, String pType, ErrorMessages errorMessages, BulkRow row) {
		/**entitlementCode: an empty value means that the entitlement is going to be found from entitlementName, entitlementType, application and pType.
		 * If entitlementCode is empty, then entitlementName and Type must be not empty**/		
		
		if(isEmpty(entitlementCode)){

			if (isEmpty(entitlementName)){
				errorMessages.addMessage("Error. Internal Resource (Entitlement Name) missing.", row.getRowNumber());
				return false;
			} else if (isEmpty(entType)) {
				errorMessages.addMessage("Error. Internal Resource (Entitlement Type) missing.", row.getRowNumber());
				return false;
			} else {
				Long longType = getExternalType(entType);
				if (longType==null) {
					errorMessages.addMessage("Internal Resource (Entitlement Type) type is not formed correctly: " + entType + " is not a valid Type.", row.getRowNumber());
					return false;
				} else if (isEmpty(application)){
					if (longType.longValue()!=EntitlementType.BUSINESS_ROLE.getCode().longValue()){
						errorMessages.addMessage("Error. Internal Resource Application field for Entitlement missing. Please insert application.", row.getRowNumber());
						return false;
					}
				} else if (longType.longValue()==EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("Error. Internal Resource (Business Role type) is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
				if (longType<2 && longType!=0 && (pType==null || pType.equals(""))) {
					errorMessages.addMessage("Error. Internal Resource Permission Type field for Entitlement missing.", row.getRowNumber());
					return false;
				}
			}
		}

		return true;
	}

}
