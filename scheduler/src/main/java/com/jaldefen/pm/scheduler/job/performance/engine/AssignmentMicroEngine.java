/*
 * Assigns entitlements from a packet of bulk spreadsheet rows to org units and, when a row names a
 * user, to that user as well. doWork runs formalChecks on each row, then calls attemptAssignment
 * up to three times, and adds every row's message to the packet's ErrorMessages. attemptAssignment
 * resolves the user, application, group and entitlement over one GroupEntitlementDAO connection,
 * publishes the entitlement if needed and adds it to the group. For a user it also collects
 * accounts, from the second sheet by reference or from the row's own columns. The two fields are
 * per-packet and per-attempt state that doWork sets before attemptAssignment reads them.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AssignmentDispatcher;
import com.jaldefen.pm.scheduler.job.performance.packet.AssignmentPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.util.EntitlementStatusOption;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AssignmentMicroEngine extends BulkLoadMicroEngine {

	/**
	 * Message text for the row in progress. It is reset before every attempt, so only the last
	 * attempt's text is reported. attemptAssignment appends to it and returns on lookup misses
	 * without throwing, so those rows are reported but never retried.
	 */
	private StringBuilder exceptionErrorString;

	/**
	 * Accounts from the packet's second sheet, keyed by reference; each list entry maps the
	 * account configuration name and account id columns of one sheet row.
	 */
	private HashMap<String, List<HashMap<String, String>>> secondSheetValue;

	/**
	 * Returns the packet's own ErrorMessages instance with one entry per failing row appended, or
	 * two entries when formalChecks fails (its specific message plus the generic one).
	 */
	@Override
	public ErrorMessages doWork(Properties configuration, Packet packet) throws Exception {

		AssignmentPacket iuPacket = (AssignmentPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();

		BulkRow row;

		secondSheetValue = iuPacket.getSecondSheetValue();

		// Database user taken from the job configuration; every attempt opens its own connection
		// with it.
		String user = (String) configuration.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packet.getSize(); i++) {
			row = (BulkRow) packet.getElement(i);
			boolean ok = formalChecks(row, errorMessages);

			if (!ok) {
				errorMessages.addMessage("Error in Formal Checks.", row.getRowNumber());
			} else {
				// Only thrown exceptions trigger a retry, such as failures in publishing,
				// assigning, committing or account lookup. A return after appending a message ends
				// the row at once.
				exceptionErrorString = new StringBuilder();
				try {
					attemptAssignment(row, user);
				} catch (Exception e) {
					try {
						exceptionErrorString = new StringBuilder();
						// Random pause of 0 to just under 1000 ms before retrying, so a retry does
						// not follow the failure immediately.
						Thread.sleep((long) (Math.random() * 1000));
						attemptAssignment(row, user);
					} catch (Exception ex) {
						try {
							exceptionErrorString = new StringBuilder();
							Thread.sleep((long) (Math.random() * 1000));
							attemptAssignment(row, user);
						} catch (Exception exx) {
							// After the third failure the exception is logged. The row is reported
							// through what the last attempt appended, or a generic error if nothing.
							logger.error(exx);
							if (exceptionErrorString.length() == 0) {
								exceptionErrorString.append("Error assigning Entitlement.");
							}
						}
					}
				}
				// A successful attempt leaves the buffer empty, so nothing is reported for that
				// row.
				if (!exceptionErrorString.toString().isEmpty()) {
					errorMessages.addMessage(exceptionErrorString.toString(), row.getRowNumber());
				}
			}
		}
		return errorMessages;
	}

	/**
	 * Reads all columns of the row, then resolves each bean with checkAB, where a BackendException
	 * means not found. The connection opened here is closed in the finally block whether the
	 * method returns or throws.
	 */
	private void attemptAssignment(BulkRow row, String user) throws Exception {
		String group_code = (String) row.get(AssignmentDispatcher.GROUP_CODE);
		String hierarchy = (String) row.get(AssignmentDispatcher.HIERARCHY_NAME);
		String userCode = (String) row.get(AssignmentDispatcher.MASTER_UID);
		String inHier = (String) row.get(AssignmentDispatcher.IN_HIER);
		String def = (String) row.get(AssignmentDispatcher.DEFAULT);
		String alignUsers = (String) row.get(AssignmentDispatcher.ALIGN_USERS);

		String entitlementName = (String) row.get(AssignmentDispatcher.ENTITLEMENT_NAME);
		String entitlementCode = (String) row.get(AssignmentDispatcher.ENTITLEMENT_CODE);
		String application = (String) row.get(AssignmentDispatcher.ENTITLEMENT_APPLICATION);
		String entType = (String) row.get(AssignmentDispatcher.ENTITLEMENT_TYPE);
		String pType = (String) row.get(AssignmentDispatcher.PERMISSION_TYPE);

		String pwdcgf_name = (String) row.get(AssignmentDispatcher.ACCOUNT_CONFIGURATION_NAME);
		String account_code = (String) row.get(AssignmentDispatcher.ACCOUNT_ID);
		String reference = (String) row.get(AssignmentDispatcher.REFERENCE);

		GroupEntitlementDAO groupEntDAO = new GroupEntitlementDAO(logger);
		UserBean userBean = new UserBean();

		Long typeLong;
		try {
			// Control the single fields before making queries
			typeLong = getExternalType(entType);
			if (typeLong == null) {
				// In case type is empty or not found we have to check the entitlement code
				// If the entitlement code is defined, and also the type is just not defined
				// we set the default type and we continue
				if (entitlementCode == null || entitlementCode.equals("")) {
					// Unreachable through doWork, because formalChecks already rejects rows that
					// lack both an entitlement code and a valid type.
					return;
				} else {
					typeLong = (long) 9;
				}
			}

			// Opened only after the type check, so the early return above needs no connection.
			groupEntDAO.setConnection(true, user, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			// userCode becomes "" rather than null so the later equals("") and trim() checks are
			// null-free; a row must carry a user or a group code.
			if (isEmpty(userCode)) {
				userCode = "";
				if (isEmpty(group_code)) {
					exceptionErrorString.append("Neither OU nor User provided. Skip.");
					return;
				}
			} else {

				userBean.setCode(userCode);
				try {
					// The loaded bean replaces the request bean; its org unit code is used below
					// when the row has no group code.
					userBean = (UserBean) groupEntDAO.checkAB(userBean, true);
				} catch (BackendException e1) {
					exceptionErrorString.append("User [" + userCode + "] not found.");
					return;
				}
			}

			// The application is verified only for type codes below 3 other than 0, for example 1
			// or 2; type 9 skips this check.
			if (typeLong < 3 && typeLong != 0) {
				ApplicationBean applBean = new ApplicationBean();
				applBean.setName(application);
				try {
					applBean = (ApplicationBean) groupEntDAO.checkAB(applBean, true);
				} catch (BackendException e) {
					exceptionErrorString.append("Application [" + application + "] not found.");
					return;
				}
			}

			// add entitlement group
			GroupBean groupBean = new GroupBean();
			groupBean.setCode(group_code);

			// Without a group code, the user's org unit in hierarchy id 1 is used. With a group
			// code, a hierarchy name is required to locate it. The case with neither user nor
			// group already returned above.
			if (group_code == null || group_code.equals("")) {
				if (!userCode.equals("")) {
					if (userBean.getOrganizationalunit_code() == null) {
						exceptionErrorString.append("User is not associated and no OU has been provided.");
						return;
					} else {
						groupBean.setHierarchy_id((long) 1);
						groupBean.setCode(userBean.getOrganizationalunit_code());
					}
				}
			} else {
				if (hierarchy == null || hierarchy.equals("")) {
					exceptionErrorString.append("Hierarchy not defined for the given group : [" + group_code + "].");
					return;
				} else {
					groupBean.setHierarchy_name(hierarchy);
				}

			}

			try {
				groupBean = (GroupBean) groupEntDAO.checkAB(groupBean, true);
			} catch (BackendException e) {
				// The message names group_code, which is empty when the org unit came from the
				// user.
				exceptionErrorString.append("OrgUnit [" + group_code + "] not found.");
				return;
			}

			// find Entitlement to add
			EntitlementBean entitlementBean = new EntitlementBean();
			// With an entitlement code the lookup is by code alone. Otherwise it uses name and
			// type, plus the application when given and the permission type for type codes below 2
			// other than 0.
			entitlementBean.setFulFilled(true);
			if (entitlementCode == null || entitlementCode.equals("")) {
				entitlementBean.setName(entitlementName);
				entitlementBean.setType(typeLong);

				if (application != null && !application.equals("")) {
					entitlementBean.setApplication_name(application);
				}

				if (typeLong < 2 && typeLong != 0) {
					entitlementBean.setFunctionalityType_name(pType);
				}

			} else {
				entitlementBean.setCode(entitlementCode);

			}

			try {
				entitlementBean = (EntitlementBean) groupEntDAO.checkAB(entitlementBean, true);
			} catch (BackendException e) {
				// Type 3 lookups omit the application clause. When only a code was given, the name
				// prints as null, for example "Entitlement [null] E1 with Type [..] not found.".
				String opt = typeLong == 3 ? "" : " on Application [" + application + "]";
				exceptionErrorString.append("Entitlement [" + entitlementName + "] " + entitlementCode + " with Type ["
						+ entType + "]" + opt + " not found.");
				return;
			}

			// Any published value other than 1 triggers publishing; a publishing failure is
			// rethrown so doWork retries the row.
			if (entitlementBean.getPublished() != 1) {
				// publish entitlement
				EntitlementDAO pubEntDAO = new EntitlementDAO(logger);
				pubEntDAO.setDAO(groupEntDAO);
				try {
					pubEntDAO.publishEntitlement(entitlementBean, "BATCH");
				} catch (Exception ex) {
					exceptionErrorString.append("Error publishing Entitlement: " + entitlementName);
					throw ex;
				}
			}

			BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
			bl.add(entitlementBean);

			try {
				EntitlementStatusOption eso = new EntitlementStatusOption();

				// A user row adds the entitlement to the group with no default, inheritance or
				// alignment flags. Only group-only rows read Default, Align Users and In Hier.
				if (!userCode.trim().equals("")) {
					groupEntDAO.addEntitlement(bl, groupBean, eso, false, false, "1");
				} else {

					boolean asDefault = false;
					// A missing or blank Default means false. Any value other than TRUE or FALSE
					// rejects the row.
					if (def != null && !def.trim().equals("")) {

						def = def.trim();

						if (def.equalsIgnoreCase("TRUE")) {
							asDefault = true;
						} else if (def.equalsIgnoreCase("FALSE")) {
							asDefault = false;
						} else {
							exceptionErrorString.append("The Default attribute is not formed correctly: " + def
									+ " is not a valid value.");
							return;
						}
					}

					// Align Users is parsed only when Default is true; otherwise it is ignored and
					// stays false, as it does when the column is null.
					boolean align = false;
					if (asDefault && alignUsers != null) {
						alignUsers = alignUsers.trim();
						if (alignUsers.equalsIgnoreCase("TRUE")) {
							align = true;
						} else if (alignUsers.equalsIgnoreCase("FALSE")) {
							align = false;
						} else {
							exceptionErrorString.append("The Align Users attribute is not formed correctly: "
									+ alignUsers + " is not a valid value.");
							return;
						}
					}

					eso.setDefaultOption(asDefault);

					// In Hier counts as true only for the text TRUE in any case; null or any other
					// value passes false.
					if (inHier != null && inHier.equalsIgnoreCase("TRUE")) {
						groupEntDAO.addEntitlement(bl, groupBean, eso, true, align, "1");
					} else {
						groupEntDAO.addEntitlement(bl, groupBean, eso, false, align, "1");
					}
				}

				// The group assignment is committed before the user part runs. A later failure
				// that triggers a retry therefore repeats the group assignment on a fresh
				// connection.
				groupEntDAO.commit();
			} catch (Exception e) {
				exceptionErrorString
						.append("Error assigning Entitlement: " + entitlementName + " to OrgUnit [" + groupBean.getCode() + "].");
				throw e;
			}

			// accountMap is keyed by account configuration id. It stays null when the row has
			// neither a reference nor both account columns, and is passed as null in that case.
			if (!userCode.equals("")) {
				// Assign the entitlements of the orgunit to the user
				Map<Long, AccountBean> accountMap = null;

				if (reference != null) {
					// A reference absent from the second sheet gives a null list, so the user is
					// assigned without accounts.
					List<HashMap<String, String>> accMap = secondSheetValue.get(reference);
					if (accMap != null) {
						for (HashMap<String, String> map : accMap) {

							String accountConfiguration = map.get(AssignmentDispatcher.ACCOUNT_CONFIGURATION_NAME);
							String accountCode = map.get(AssignmentDispatcher.ACCOUNT_ID);

							PwdCfgDAO pwdCfgDAO = new PwdCfgDAO(logger);
							pwdCfgDAO.setDAO(groupEntDAO); // in order for search to check for authorization.

							PwdCfgBean pwdBean = new PwdCfgBean();

							pwdBean.setName(accountConfiguration);
							// Configuration is searched by name and the first match's id is used.
							BeanList<PwdCfgBean> pwdConfList = pwdCfgDAO.findAB(pwdBean, new Paging());
							if (pwdConfList == null || pwdConfList.isEmpty()) {
								exceptionErrorString.append("Error account configuration [" + accountConfiguration + "] not defined.");
								// A plain Exception makes doWork retry. If the third attempt fails
								// the same way, its appended text is what gets reported.
								throw new Exception();
							} else {

								Long confId = pwdConfList.get(0).getId();

								AccountBean accountBean = new AccountBean();

								accountBean.setCode(accountCode);

								accountBean.setPerson_code(userCode);

								BeanList<AccountBean> pwdList = pwdCfgDAO.findAccount(accountBean, null, pwdBean, false, new Paging(),
										"1");
								if (pwdList == null || pwdList.isEmpty()) {
									exceptionErrorString.append(
											"Error account [" + accountCode + "] not defined for user [" + userCode + "] for account configuration ["
													+ accountConfiguration + "].");
									throw new Exception();
								} else {
									accountBean = pwdList.get(0);
									if (accountMap == null) {
										accountMap = new HashMap<Long, AccountBean>();
									}

									// Two second-sheet entries with the same configuration keep
									// only the later account.
									accountMap.put(confId, accountBean);
								}
							}
						}
					}
				} else {

					// The row's own account columns are used only when both the configuration name
					// and the account id are present.
					if (pwdcgf_name != null && account_code != null) {
						// find Account configuration
						PwdCfgDAO pwdCfgDAO = new PwdCfgDAO(logger);
						pwdCfgDAO.setDAO(groupEntDAO);// in order for search to check for authorization.
						PwdCfgBean pwdBean = new PwdCfgBean();
						pwdBean.setName(pwdcgf_name);

						// find AccountBean
						AccountBean accountBean = new AccountBean();
						accountBean.setCode(account_code);
						accountBean.setPerson_code(userCode);

						BeanList<PwdCfgBean> pwdConfList = pwdCfgDAO.findAB(pwdBean, new Paging());
						if (pwdConfList == null || pwdConfList.isEmpty()) {
							exceptionErrorString.append("Error account configuration [" + pwdcgf_name + "] not defined.");
							throw new Exception();
						} else {
							Long confId = pwdConfList.get(0).getId();

							BeanList<AccountBean> pwdList = pwdCfgDAO.findAccount(accountBean, null, pwdBean, false, new Paging(), "1");
							if (pwdList == null || pwdList.isEmpty()) {
								exceptionErrorString.append("Error account [" + account_code + "] not defined for user [" + userCode
										+ "] for account configuration [" + pwdcgf_name + "].");
								throw new Exception();
							} else {
								accountBean = pwdList.get(0);
								if (accountMap == null) {
									accountMap = new HashMap<Long, AccountBean>();
								}

								accountMap.put(confId, accountBean);
							}

						}
					}
				}

				// Shares groupEntDAO's connection through setDAO, so its commit and the
				// finally-block close act on the same connection.
				PersonJRDAO userDAO = new PersonJRDAO(logger);
				userDAO.setDAO(groupEntDAO);
				try {
					userDAO.addEntitlementGroup(bl, accountMap, userBean, groupBean, false, true, "1");
					userDAO.commit();
				} catch (Exception e) {
					exceptionErrorString.append("Error assigning  Entitlements to User [" + userCode + "].");
					throw e;
				}
			}
		} finally {
			groupEntDAO.closeConnection();
		}
	}

	/**
	 * Looks the type up by name first, then by the numeric value of the text. Example: "2" not
	 * matching a name is parsed to 2 and looked up by code. Text that cannot be parsed, including
	 * null, gives null, as do no match and code 0.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			// try also by numeric code
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}

		if (eType == null) {
			return null;
		} else {
			if (eType.getCode() == 0) {
				// Unknown
				return null;
			}
		}

		return eType.getCode();
	}

	/**
	 * Validates only rows without an entitlement code; rows with a code always pass here. Each
	 * failure adds one specific message and returns false at the first problem found.
	 */
	private boolean formalChecks(BulkRow row, ErrorMessages errorMessages) {
		String entitlementName = (String) row.get(AssignmentDispatcher.ENTITLEMENT_NAME);
		String entitlementCode = (String) row.get(AssignmentDispatcher.ENTITLEMENT_CODE);
		String application = (String) row.get(AssignmentDispatcher.ENTITLEMENT_APPLICATION);
		String entType = (String) row.get(AssignmentDispatcher.ENTITLEMENT_TYPE);
		String pType = (String) row.get(AssignmentDispatcher.PERMISSION_TYPE);

		Long longType;

		if (isEmpty(entitlementCode)) {

			if (isEmpty(entitlementName)) {
				errorMessages.addMessage("Entitlement Name missing.", row.getRowNumber());
				return false;

			} else if (isEmpty(entType)) {
				errorMessages.addMessage("Entitlement Type missing.", row.getRowNumber());
				return false;
			}

			longType = this.getExternalType(entType);
			if (longType == null) {
				errorMessages.addMessage("Entitlement type not formed correctly: " + entType + " is not a valid Type.",
						row.getRowNumber());
				return false;
			}

			// If the application is not defined and the type is not Business Role
			if (application == null || application.equals("")) {
				// Compares primitive values, because != on two Long objects would compare
				// references.
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage("The application is missing", row.getRowNumber());
					return false;
				}
			} else {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorMessages.addMessage(
							"Business Role is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
			}

			// Permission type is required for type codes below 2 other than 0, for example 1.
			if (longType < 2 && longType != 0) {
				// if the permission type is not specified and the type is for example equal
				// to groups
				if (pType == null || pType.equals("")) {
					errorMessages.addMessage("The Permission Type is missing..", row.getRowNumber());
					return false;
				}
			}
		}

		return true;
	}

}
