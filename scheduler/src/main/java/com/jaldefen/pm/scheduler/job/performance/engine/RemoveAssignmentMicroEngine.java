/*
 * Removes entitlement assignments from users, one bulk-load row at a time, and returns the
 * packet's error messages. For each row, formalChecks validates the columns first. Then one
 * GroupEntitlementDAO connection is used to resolve, in order, the user, the application (for low
 * type codes), the group, the user's membership in that group, the row's accounts and the
 * entitlement. getEmploymentId then picks the employment that matches those accounts, and
 * PersonJRDAO removes the entitlement. The helper DAOs borrow that connection through setDAO, so
 * the single commit covers every step. Any failed step records a row-numbered message and skips
 * the row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AssignmentDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveAssignmentDispatcher;
import com.jaldefen.pm.scheduler.job.performance.packet.AssignmentPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.group.GroupDAO;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.hbean.Employment;
import com.jaldefen.profilemanager.backend.hbean.EmploymentPwdmanagement;
import com.jaldefen.profilemanager.backend.hbean.Person;
import com.jaldefen.profilemanager.backend.hbean.Pwdmanagement;
import com.jaldefen.profilemanager.backend.hbean.entitlement.Entitlement;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.HierarchyBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RemoveAssignmentMicroEngine extends BulkLoadMicroEngine {
	
	/**
	 * Maps a reference value to the account lines listed under it on the second sheet; each line
	 * maps column names to values. The field is replaced from the packet at the start of each
	 * doWork call.
	 */
	private HashMap<String, List<HashMap<String, String>>> secondSheetValue;

	@Override
	public ErrorMessages doWork(Properties logProperties, Packet packetFM) throws Exception {
		AssignmentPacket iuPacket = (AssignmentPacket) packetFM;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		secondSheetValue = iuPacket.getSecondSheetValue();

		String dbUser = (String) logProperties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packetFM.getSize(); i++) {
			BulkRow row = (BulkRow) packetFM.getElement(i);

			String group_code 		= (String)row.get(AssignmentDispatcher.GROUP_CODE);
			String hierarchy 		= (String)row.get(AssignmentDispatcher.HIERARCHY_NAME);
			String userCode 		= (String)row.get(RemoveAssignmentDispatcher.MASTER_UID);
			String entitlementName 	= (String)row.get(RemoveAssignmentDispatcher.ENTITLEMENT_NAME);
			String entitlementCode 	= (String)row.get(RemoveAssignmentDispatcher.ENTITLEMENT_CODE);
			String application 		= (String)row.get(RemoveAssignmentDispatcher.ENTITLEMENT_APPLICATION);
			String entType 			= (String)row.get(RemoveAssignmentDispatcher.ENTITLEMENT_TYPE);
			String pType 			= (String)row.get(RemoveAssignmentDispatcher.PERMISSION_TYPE);
			String pwdcgf_name 		= (String)row.get(RemoveAssignmentDispatcher.ACCOUNT_CONFIGURATION_NAME);
			String account_code 	= (String)row.get(RemoveAssignmentDispatcher.ACCOUNT_ID);
			String reference 		= (String)row.get(RemoveAssignmentDispatcher.REFERENCE);
			
			// FORMAL CHECKS
			if (!formalChecks(userCode, 
						 entitlementName, 
						 entitlementCode, 
						 application, 
						 entType, 
						 pType, 
						 errorMessages, 
						 row)) {
				// formalChecks has already recorded the reason, so the row is dropped before any
				// connection is opened.
				continue;
			}

			// One DAO per row owns the connection; the commit near the end and the rollback in
			// finally close out that row's work.
			GroupEntitlementDAO ouDAO = new GroupEntitlementDAO(logger);
			try {
				Long typeLong;
				
				// When a code is given, the type column may be blank or unknown, so 9 is used
				// instead. Type 9 passes neither the below-3 application check nor the below-2
				// permission check.
				typeLong = getExternalType(entType);
				if (typeLong == null) {
					if (entitlementCode != null && !(entitlementCode.equals(""))) {
						typeLong = 9l;
					}
					else {
						continue;
					}
				}
				
				ouDAO.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
				
				UserBean userBean = new UserBean();
				userBean.setCode(userCode);
				try {
					// checkAB with true raises BackendException when the user code does not
					// resolve, which is reported as user not found.
					userBean = (UserBean) ouDAO.checkAB(userBean, true);
				} catch (BackendException e1) {
					errorMessages.addMessage("User [" + userCode + "] not found.",row.getRowNumber());
					continue;
				}
				
				// Only positive type codes below 3, such as 1 or 2, require the named application
				// to exist.
				if (typeLong.longValue() < 3l && typeLong.longValue()!=0) {
					ApplicationBean applBean = new ApplicationBean();
					applBean.setName(application);
					try {
						applBean = (ApplicationBean) ouDAO.checkAB(applBean, true);
					} catch (BackendException e) {
						errorMessages.addMessage("Application [" + application + "] not found.",row.getRowNumber());
						continue;
					}
				}
				
				GroupBean groupBean = new GroupBean();
				// With no group code, the user's organizational unit in hierarchy id 1 is used,
				// and a user without one is rejected. An explicit group instead needs a hierarchy
				// name.
				if (group_code == null || group_code.equals("")) {
					if (!(userCode.equals(""))) {
						if (userBean.getOrganizationalunit_code() != null) {
							groupBean.setHierarchy_id(1l);
							groupBean.setCode(userBean.getOrganizationalunit_code());
						}
						else {
							errorMessages.addMessage("User is not associated and no Group has been provided.",row.getRowNumber());
							continue;
						}
					}
				}
				else {
					if (hierarchy != null && !(hierarchy.equals(""))) {
						groupBean.setCode(group_code);
						groupBean.setHierarchy_name(hierarchy);
					}
					else {
						errorMessages.addMessage("Hierarchy not defined for the given group : [" + group_code + "].",row.getRowNumber());
						continue;
					}
				}
				
				try {
					// The resolved group supplies the hierarchy id used for the membership check
					// below.
					groupBean = (GroupBean) ouDAO.checkAB(groupBean, true);
				} catch (BackendException e) {
					errorMessages.addMessage("Group [" + group_code + "] not found.",row.getRowNumber());
					continue;
				}
				
				HierarchyBean hierBean = new HierarchyBean();
				hierBean.setId(groupBean.getHierarchy_id());
				
				GroupDAO groupDAO = new GroupDAO(logger);
				groupDAO.setDAO(ouDAO);
				BeanList<UserBean> userCheckList = 
						groupDAO.findUser(userBean, null, null, groupBean, hierBean, false, null, false, null,"1");
				
				// Exactly one match is required; both zero and several matches are reported as no
				// association.
				if (userCheckList == null || userCheckList.isEmpty() || userCheckList.size()>1) {
					errorMessages.addMessage("Given User is not associated to the given Group.",row.getRowNumber());
					continue;
				}
				
				// Keyed by password configuration id and holding the user's account for that
				// configuration. It stays null when the row names no accounts.
				Map<Long, AccountBean> accountMap = null;
				try {
					// A non-null reference pulls every account line listed under it on the second
					// sheet. Otherwise the row's own configuration name and account id columns
					// give at most one account, and both must be non-null.
					if (reference != null) {
						//Verifico se ho inserito gli account nella mappa. 
						List<HashMap<String,String>> accMap = secondSheetValue.get(reference);
						// A reference with no lines on the second sheet adds no accounts and
						// raises no error.
						if (accMap != null) {
							for (HashMap<String,String> map : accMap) {
								String accountConfiguration = map.get(AssignmentDispatcher.ACCOUNT_CONFIGURATION_NAME);
								String accountCode = map.get(AssignmentDispatcher.ACCOUNT_ID);
								PwdCfgDAO pwdCfgDAO = new PwdCfgDAO(logger);
								pwdCfgDAO.setDAO(ouDAO);
								PwdCfgBean pwdBean = new PwdCfgBean();
								pwdBean.setName(accountConfiguration);
								BeanList<PwdCfgBean> pwdConfList = pwdCfgDAO.findAB(pwdBean,new Paging());
								if (pwdConfList != null && !(pwdConfList.isEmpty())) {
									// Only the first configuration returned for the name is used,
									// and its id becomes the map key.
									Long confId = pwdConfList.get(0).getId();
									AccountBean accountBean = new AccountBean();
									accountBean.setCode(accountCode);
									accountBean.setPerson_code(userCode);
									BeanList<AccountBean> pwdList = pwdCfgDAO.findAccount(accountBean, null, pwdBean, false, new Paging(),"1");
									if (pwdList != null && !(pwdList.isEmpty())) {
										// The first account found for this code, user and
										// configuration is kept; a later line with the same
										// configuration overwrites the earlier entry.
										accountBean = pwdList.get(0);
										if (accountMap == null) accountMap = new HashMap<Long, AccountBean>();
										accountMap.put(confId,accountBean);
									}
									else {
										throw new Exception("Error account [" + accountCode +"] not defined for user [" + userCode + "] for account configuration [" + accountConfiguration + "].");
									}
								}
								else {
									throw new Exception("Error account configuration [" + accountConfiguration + "] not defined.");
								}
							}
						}
					}
					else {
						//Inserito solo un account.
						if (pwdcgf_name != null && account_code != null) {
							PwdCfgDAO pwdCfgDAO = new PwdCfgDAO(logger);
							pwdCfgDAO.setDAO(ouDAO);
							PwdCfgBean pwdBean = new PwdCfgBean();
							pwdBean.setName(pwdcgf_name);
							AccountBean accountBean = new AccountBean();
							accountBean.setCode(account_code);
							accountBean.setPerson_code(userCode);
							BeanList<PwdCfgBean> pwdConfList = pwdCfgDAO.findAB(pwdBean,new Paging());
							if (pwdConfList != null && !(pwdConfList.isEmpty())) {
								// Same lookup as the reference branch, applied to the single
								// account named on the row.
								Long confId = pwdConfList.get(0).getId();
								BeanList<AccountBean> pwdList = pwdCfgDAO.findAccount(accountBean, null, pwdBean, false, new Paging(),"1");
								if (pwdList != null && !(pwdList.isEmpty())) {
									accountBean = pwdList.get(0);
									if (accountMap == null) accountMap = new HashMap<Long, AccountBean>();
									accountMap.put(confId,accountBean);
								}
								else {
									throw new Exception("Error account [" + account_code +"] not defined for user [" + userCode + "] for account configuration [" + pwdcgf_name + "].");
								}
							}
							else {
								throw new Exception("Error account configuration [" + pwdcgf_name + "] not defined.");
							}
						}
					}
				} catch (Exception e) {
					// Each account failure above throws an Exception whose message becomes the
					// row's error, so one bad account line skips the whole row.
					errorMessages.addMessage(e.getMessage(), row.getRowNumber());
					continue;
				}
				
				EntitlementBean entitlementBean = new EntitlementBean();
				entitlementBean.setFulFilled(true);
				// Without a code, the entitlement is matched by name, type and, if given,
				// application; the permission type is added only for positive type codes below 2.
				// With a code, only the code is matched.
				if (entitlementCode == null || entitlementCode.equals("")) {
					entitlementBean.setName(entitlementName);
					entitlementBean.setType(typeLong);
					
					if (application != null && !(application.equals(""))) {
						entitlementBean.setApplication_name(application);
					}
					
					if (typeLong.longValue() < 2l && typeLong.longValue()!=0) {
						entitlementBean.setFunctionalityType_name(pType);
					}
				}
				else {
					entitlementBean.setCode(entitlementCode);
				}
				
				try {
					entitlementBean = (EntitlementBean) ouDAO.checkAB(entitlementBean, true);
				} catch (BackendException e) {
					// For example, name "X" with no code and type column "3" produces "Entitlement
					// [X] null with Type [3] not found." Other types also append the application.
					String opt = typeLong.longValue() == 3l ? "" : " on Application [" + application + "]";
					errorMessages.addMessage("Entitlement [" + entitlementName + "] " + entitlementCode + " with Type [" + entType + "]" + opt + " not found.",row.getRowNumber());
					continue;
				}
				
				// This may be null when an employment exists but none is linked to every account
				// in accountMap.
				Long employmentId = getEmploymentId(entitlementBean, userBean, accountMap, ouDAO);
				entitlementBean.setEmploymentId(employmentId);
				
				BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
				bl.add(entitlementBean);
				
				PersonJRDAO userDAO = new PersonJRDAO(logger);
				userDAO.setDAO(ouDAO);
				try {
					// The removal is scoped to the resolved group and takes a one-element list of
					// entitlements.
					userDAO.removeEntitlement(userBean, groupBean, bl);
				} catch (BackendException e) {
					errorMessages.addMessage("Error removing Entitlement: " + entitlementName + " from User [" + userCode + "].",row.getRowNumber());
					continue;
				} catch (Exception e) {
					errorMessages.addMessage("Error removing Entitlement: " + entitlementName + " from User [" + userCode + "].",row.getRowNumber());
					continue;
				} 
				
				// Reached only when every lookup and the removal succeeded.
				ouDAO.commit();

			} catch (Exception e) {
				logger.error(e);
				errorMessages.addMessage("Error removing assignment.",row.getRowNumber());
			} finally {
				// Runs for every row that entered the try, including rows left with continue, and
				// discards whatever was not committed.
				ouDAO.rollback(true);
			}

		}

		return errorMessages;
	}
	
	
	
	/**
	 * Chooses the employment linking the user to the entitlement whose password-management links
	 * cover every account in accountMap. First, each configuration tied to the entitlement that
	 * the row did not supply is filled with the user's default account; the caller's map is
	 * changed in place when it is non-null. Then each employment is tested in turn, and the first
	 * one linked to all accounts wins. For example, if the first employment lacks one link and the
	 * second has all of them, the second id is returned. If no employment exists at all, found
	 * stays true and 0 is returned. If employments exist but none fits, null is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Long getEmploymentId(EntitlementBean entBean, UserBean userBean, Map<Long, AccountBean> accountMap, DAO dao) throws BackendException {
		EntitlementDAO entDAO = new EntitlementDAO(logger);
		entDAO.setDAO(dao);
		BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
		bl.add(entBean);
		BeanList<PwdCfgBean> confList = entDAO.findConfigurationsByRoles(null, bl);
		boolean found = true;
		Long eId = 0L;
		if (accountMap == null) accountMap = new HashMap<>();
		for (PwdCfgBean current : confList) {
			// Configurations whose account came from the row are left alone; only missing ones get
			// a default account.
			if (accountMap.keySet() == null || accountMap.keySet() != null && !(accountMap.keySet().contains(current.getId()))) {
				AccountDAO accDAO = new AccountDAO(logger);
				accDAO.setDAO(dao);
				AccountBean account = new AccountBean();
				account.setPerson_code(userBean.getCode());
				account.setPwdcfg_id(current.getId());
				// An isDefault of 1 selects the user's default account for the configuration, and
				// the first result is taken.
				account.setIsDefault(1l);
				BeanList<AccountBean> accList = accDAO.findAccount(account, new Paging());
				accountMap.put(current.getId(), accList.get(0));
			}
		}
		Employment e = new Employment();
		Person person = new Person();
		person.setId(userBean.getId());
		Entitlement entitlement = new Entitlement();
		entitlement.setId(entBean.getId());
		e.setEntitlement(entitlement);
		e.setPerson(person);
		// This query matches employments by person id and entitlement id.
		List<Employment> eList = dao.getCntSQL().cmdHome.findByCriteria(e);
		if (eList != null) {
			for (Employment currentEmp : eList) {
				found = true;
				for (AccountBean account : accountMap.values()) {
					Pwdmanagement c = new Pwdmanagement();
					c.setId(account.getId());
					EmploymentPwdmanagement ep = new EmploymentPwdmanagement();
					ep.setEmployment(currentEmp);
					ep.setPwdmanagement(c);
					List<EmploymentPwdmanagement> ePList = dao.getCntSQL().cmdHome.findByCriteria(ep);
					// An empty or null link list marks the employment as not matching, and the
					// remaining accounts are not checked.
					if (ePList != null && !(ePList.isEmpty())) {}
					else {
						found = false;
						break;
					}
				}
				if (found) {
					eId = currentEmp.getId();
					break;
				}
			}
		}
		// found is false only when the last employment examined missed a link, so reaching the end
		// without a match yields null.
		if (!found)
			eId = null;
		
		return eId;
	}
	
	
	/**
	 * Resolves a type column to its EntitlementType code. The column is tried first as a name;
	 * otherwise it is parsed as a number and looked up by code. For example, "abc" fails to parse
	 * and returns null. Unknown codes and code 0 also return null, so callers can treat null as
	 * invalid.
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
		if (eType == null)
			return null;
		if (eType.getCode()==0)
			return null;
		return eType.getCode();
	}
	
	
	/**
	 * Checks the row's required columns before any database access, recording only the first
	 * problem and returning false. The user code is always required. Without an entitlement code,
	 * the name and a valid type are required. In that case an application is required for every
	 * type except business role and forbidden for business role, and the permission type is
	 * required for positive type codes below 2. With an entitlement code, only the user code is
	 * checked.
	 */
	private boolean formalChecks(String userCode, 
								String entitlementName, 
								String entitlementCode, 
								String application, 
								String entType, 
								String pType, 
								ErrorMessages errorMessages, 
								BulkRow row) {
		if (isEmpty(userCode)) {
			errorMessages.addMessage("User Code missing.",row.getRowNumber());
			return false;
		}
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				errorMessages.addMessage("Entitlement Name missing.",row.getRowNumber());
				return false;
			}
			if (entType == null || entType.equals("")) {
				errorMessages.addMessage("Entitlement Type missing.",row.getRowNumber());
				return false;
			}
			
			
			Long longType = getExternalType(entType);
			if (longType == null) {
				errorMessages.addMessage("Entitlement type MALFORMED: " + entType + " is not a valid Type.",row.getRowNumber());
				return false;
			}
			
			if (application == null || application.equals("")) {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("Error. Application missing. Please insert application.",row.getRowNumber());
					return false;
				}
			}
			else {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("Error. Business Role is not assignable to an Application. Leave the Application field blank.",row.getRowNumber());
					return false;
				}
			}
			
			if (longType.longValue() < 2l && longType.longValue()!=0) {
				if (pType == null || pType.equals("")) {
					errorMessages.addMessage("Error. Permission Type field missing.",row.getRowNumber());
					return false;
				}
			}
		}

		return true;
	}

}
