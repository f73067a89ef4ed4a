/*
 * Removes one internal resource authorization from an entitlement a user holds, handling one
 * spreadsheet row per processRow call. A row first passes formal checks on the user code, then on
 * the entitlement through checkEntitlement, then on the internal resource through checkIntResAuth,
 * which also records the resource kind in internalResType. It then opens a connection and resolves
 * the user, the entitlement, the user's org unit and the resource through checkAB lookups. It
 * confirms that the user holds the entitlement and that the resource is assigned under it, then
 * calls removeResource and commits. Failed steps write error messages and end the row before
 * commit.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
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
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveIntResAuthFromUserEntitlement extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Column headers of the input sheet: processRow reads each cell by these keys, and getTemplate
	 * lists them in sheet order.
	 */
	private static String USER_CODE = "USER_CODE";

	private static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";

	private static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";

	private static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";

	private static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";

	private static String PERMISSION_TYPE = "PERMISSION_TYPE";

	private static String RES_AUTH_NAME = "INT_RESOURCE_NAME";

	private static String RES_AUTH_TYPE = "INT_RESOURCE_TYPE";

	private static String RES_AUTH_CODE = "INT_RESOURCE_CODE";

	/**
	 * The three RESOURCE_SPEC columns change meaning with the resource kind. For kind E they hold
	 * the entitlement type, application and permission type; for kind R the second one holds the
	 * risk environment.
	 */
	private static String RES_SPEC_1 = "RESOURCE_SPEC_1";

	private static String RES_SPEC_2 = "RESOURCE_SPEC_2";

	private static String RES_SPEC_3 = "RESOURCE_SPEC_3";

	/**
	 * Kind code set by checkIntResAuth and read by processRow in findResource, so checkIntResAuth
	 * must run first for the same row. It is reset to -1 at the start of every check.
	 */
	private int internalResType;

	@Override protected String getErrorFileName() {
		return "REMOVE_INT_RES_AUTH2USER_ENTITLEMENT";
	}

	@Override protected String getOutputFileName() {
		return "REMOVE_INT_RES_AUTH2USER_ENTITLEMENT";
	}

	/**
	 * Only sheet 1 has columns, and the order of its twelve headers is the expected column order;
	 * any other sheet number yields an empty list.
	 */
	@Override protected List<String> getTemplate(int sheetNumber) {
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
		default:
			return columnName;
		}

	}

	/**
	 * counterRow only tags the messages written for this row. Row-level failures return normally,
	 * while BackendExceptions from unguarded calls such as setConnection and commit reach the
	 * caller.
	 */
	@Override protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		String user_code = row.get(USER_CODE);
		String ent_name = row.get(ENTITLEMENT_NAME);
		String ent_code = row.get(ENTITLEMENT_CODE);
		String ent_type = row.get(ENTITLEMENT_TYPE);
		String application = row.get(ENTITLEMENT_APPLICATION);
		String permission_type = row.get(PERMISSION_TYPE);
		String res_auth_name = row.get(RES_AUTH_NAME);
		String res_auth_type = row.get(RES_AUTH_TYPE);
		String res_auth_code = row.get(RES_AUTH_CODE);
		String res_spec_1 = row.get(RES_SPEC_1);
		String res_spec_2 = row.get(RES_SPEC_2);
		String res_spec_3 = row.get(RES_SPEC_3);

		// USER_CODE
		if (user_code == null || user_code.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. User code missing.", counterRow);
			return;
		}
		if (!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, counterRow)) {
			errorWrite("Error in Formal Checks for Entitlement!", counterRow);
			return;
		}
		if (!checkIntResAuth(res_auth_name, res_auth_type, res_auth_code, res_spec_1, res_spec_2, res_spec_3, counterRow)) {
			errorWrite("Error in Formal Checks for Internal Resource!", counterRow);
			return;
		}

		// This one DAO carries the row's connection and transaction, and every lookup, the removal
		// and the commit go through it.
		PersonResourceDAO dao = new PersonResourceDAO(logger);

		try {

			// A row with an entitlement code passes checkEntitlement whatever its type, so the
			// type may not resolve here. In that case 9 is used: the code alone selects the
			// entitlement, and the application lookup below is skipped because 9 is not below 3.
			Long typeLong = getExternalType(ent_type);

			if (typeLong == null) {
				if (ent_code == null || ent_code.equals(""))
					return;
				else
					typeLong = 9L;
			}
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			// checkAB with true replaces the probe bean with the stored user, and a
			// BackendException is reported as user not found.
			UserBean userBean = new UserBean();
			userBean.setCode(user_code);

			try {
				userBean = (UserBean) dao.checkAB(userBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error. User [" + user_code + "] not found.", counterRow);
				return;
			}

			// Only type codes below 3 other than 0 require the entitlement's application to exist.
			if (typeLong < 3L && typeLong.longValue() != 0L) {
				ApplicationBean applBean = new ApplicationBean();
				applBean.setName(application);
				try {
					applBean = (ApplicationBean) dao.checkAB(applBean, true);
				}
				catch (BackendException e) {
					logger.error(e);
					outWrite("Error.", counterRow);
					errorWrite("Error. Application [" + application + "] not found.", counterRow);
					return;
				}
			}

			// A code alone selects the entitlement. Otherwise it is selected by name, type, an
			// optional application and, for type codes below 2 other than 0, the permission type.
			// Example: type 1 with application X and permission P sets all four fields.
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			if (ent_code != null && !ent_code.equals("")) {
				entitlementBean.setCode(ent_code);
			}
			else {
				entitlementBean.setName(ent_name);
				entitlementBean.setType(typeLong);
				if (application != null && !application.equals("")) {
					entitlementBean.setApplication_name(application);
				}
				if (typeLong < 2L && typeLong.longValue() != 0L) {
					entitlementBean.setFunctionalityType_name(permission_type);
				}

			}

			try {
				entitlementBean = (EntitlementBean) dao.checkAB(entitlementBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				// The application is left out of the message only for type 3.
				String opt = typeLong.longValue() == 3L ? "" : " on Application [" + application + "]";
				outWrite("Error.", counterRow);
				errorWrite("Entitlement [" + ent_name + "] " + ent_code + " with Type [" + ent_type + "]" + opt + " not found.", counterRow);
				return;
			}
			// The last-modification fields of the looked-up bean are cleared before it is passed
			// to findEntitlement, findResource and removeResource.
			entitlementBean.setLastModUser(null);
			entitlementBean.setLastModTime(null);

			// user org unit
			if (userBean.getOrganizationalunit_code() == null || userBean.getOrganizationalunit_code().equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Person " + user_code + " is not assigned to any OrgUnit.", counterRow);
				return;
			}

			GroupBean ouBean = new GroupBean();
			ouBean.setHierarchy_id(1L);
			ouBean.setCode(userBean.getOrganizationalunit_code());

			try {
				ouBean = (GroupBean) dao.checkAB(ouBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error finding OrgUnit " + userBean.getOrganizationalunit_code() + " for Person " + user_code + ".", counterRow);
				return;
			}

			// PersonJRDAO is given the row's DAO through setDAO before it searches the user's
			// entitlements.
			PersonJRDAO userDAO = new PersonJRDAO(logger);
			userDAO.setDAO(dao);

			// CHECK USER ENTITLEMENT
			BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
			try {
				blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean, new Paging(), "1");
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error finding Entitlement " + ent_name + " " + ent_code + " for User " + user_code, counterRow);
				return;
			}

			// An empty result means the user doesn't hold the entitlement. A null list passes this
			// check.
			if (blEntitlement != null && blEntitlement.size() < 1) {
				errorWrite("Error. Entitlement " + ent_name + " " + ent_code + " for User " + user_code + " not found", counterRow);
				return;
			}

			// PERMISSION has been checked inside the entitlementBean (if it exists)
			BeanList blResources = new BeanList();

			// ---------------------
			// Applications
			// ---------------------
			if (res_auth_type.equalsIgnoreCase("A")) {
				// checkIntResAuth has already limited res_auth_type to A, E, OU or R, ignoring
				// case. So exactly one of these four branches runs, and blResources holds one bean
				// when findResource reads index 0.
				ApplicationBean appBean = new ApplicationBean();
				appBean.setName(res_auth_name);
				try {
					appBean = (ApplicationBean) dao.checkAB(appBean, true);
				}
				catch (BackendException e) {
					logger.error(e);
					errorWrite("Error. Internal Resource (Application) " + res_auth_name + " not found.", counterRow);
					return;
				}
				blResources.add(appBean);
			}
			// ---------------------
			// Entitlements
			// ---------------------
			if (res_auth_type.equalsIgnoreCase("E")) {

				// This mirrors the outer entitlement lookup, with RESOURCE_SPEC_1 as type,
				// RESOURCE_SPEC_2 as application and RESOURCE_SPEC_3 as permission type. When a
				// code is given, an unresolvable type falls back to 9 here as well.
				Long intResEntTypeLong = getExternalType(res_spec_1);

				if (intResEntTypeLong == null) {
					if (res_auth_code == null || res_auth_code.equals(""))
						return;
					else
						intResEntTypeLong = 9L;
				}

				// internal resource application
				if (intResEntTypeLong < 3L && intResEntTypeLong.longValue() != 0L) {
					ApplicationBean aBean = new ApplicationBean();
					aBean.setName(res_spec_2);
					try {
						aBean = (ApplicationBean) dao.checkAB(aBean, true);
					}
					catch (BackendException e) {
						logger.error(e);
						outWrite("Error.", counterRow);
						errorWrite("Error. Application " + res_spec_2 + " for Internal Resource " + res_auth_name + " " + res_auth_code + " not found.",
								counterRow);
						return;
					}
				}

				EntitlementBean entBean = new EntitlementBean();
				entBean.setFulFilled(true);
				if (res_auth_code != null && !res_auth_code.equals("")) {
					entBean.setCode(res_auth_code);
				}
				else {
					entBean.setName(res_auth_name);
					entBean.setType(intResEntTypeLong);
					if (res_spec_2 != null && !res_spec_2.equals("")) {
						entBean.setApplication_name(res_spec_2);
					}
					if (intResEntTypeLong < 2L && intResEntTypeLong.longValue() != 0L) {
						entBean.setFunctionalityType_name(res_spec_3);
					}

				}

				try {
					entBean = (EntitlementBean) dao.checkAB(entBean, true);
				}
				catch (BackendException e) {
					logger.error(e);
					String opt = intResEntTypeLong.longValue() == 3L ? "" : " on Application [" + res_spec_2 + "]";
					outWrite("Error.", counterRow);
					errorWrite("Internal Resource Entitlement " + res_auth_name + " " + res_auth_code + " with Type [" + res_spec_1 + "]" + opt
							+ " not found.", counterRow);
					return;
				}

				entBean.setLastModUser(null);
				entBean.setLastModTime(null);

				blResources.add(entBean);
			}
			// ---------------------
			// OrgUnits
			// ---------------------
			if (res_auth_type.equalsIgnoreCase("OU")) {
				// Org unit resources are matched by code within hierarchy 1, like the user's org
				// unit.
				GroupBean orgUnitBean = new GroupBean();
				orgUnitBean.setHierarchy_id(1L);
				orgUnitBean.setCode(res_auth_code);
				try {
					orgUnitBean = (GroupBean) dao.checkAB(orgUnitBean, true);
				}
				catch (BackendException e) {
					logger.error(e);
					outWrite("Error.", counterRow);
					errorWrite("Error. Internal Resource (OrgUnit) " + res_auth_code + " not found.", counterRow);
					return;
				}
				blResources.add(orgUnitBean);
			}// ---------------------
			// Risks
			// ---------------------
			if (res_auth_type.equalsIgnoreCase("R")) {

				// Risks are matched by name together with the environment taken from
				// RESOURCE_SPEC_2.
				RiskBean riskBean = new RiskBean();
				riskBean.setName(res_auth_name);
				riskBean.setEnvironment_name(res_spec_2);

				try {
					riskBean = (RiskBean) dao.checkAB(riskBean, true);
				}
				catch (BackendException e) {
					logger.error(e);
					outWrite("Error.", counterRow);
					errorWrite("Error. Internal Resource (Risk) " + res_auth_name + " on Environment " + res_spec_2 + " not found.", counterRow);
					return;
				}
				blResources.add(riskBean);
			}

			// CHECK INTERNAL RESOURCE ASSIGNED TO ENTITLEMENT ASSIGNED TO USER

			BeanList<ResourceBean> blIntRes = new BeanList<ResourceBean>();
			// Confirms that the single resource is assigned to this user under this entitlement,
			// filtered by the kind code kept in internalResType. As with the entitlement check,
			// only an empty list stops the row.
			try {
				blIntRes = dao.findResource((AbstractBean) blResources.get(0), userBean, entitlementBean, internalResType,
						false, new Paging(), "1");
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error finding Internal Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type
						+ " assigned to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, counterRow);
				return;
			}

			if (blIntRes != null && blIntRes.size() < 1) {
				errorWrite("Error. Internal Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type
						+ " is not assigned to User " + user_code + " with Entitlement " + ent_name + " " + ent_code, counterRow);
				return;
			}

			// REMOVE INTERNAL RESOURCE
			try {
				// removeResource receives the whole list, which holds one bean here.
				dao.removeResource(userBean, entitlementBean, blResources);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error removing Resource " + res_auth_name + " " + res_auth_code + " of type " + res_auth_type + " from User " + user_code
						+ " with Entitlement " + ent_name + " " + ent_code, counterRow);
				return;
			}

			// Commit is reached only when every step above succeeded.
			dao.commit();
		}
		catch (BackendException e) {
			throw e;
		}
		finally {
			// Runs on every exit, including each early return above, so a row stopped before
			// commit is rolled back.
			dao.rollback(true);
		}

	}

	/**
	 * Resolves a type cell first by passing the text itself to EntitlementType.get, then by
	 * parsing it as a number and looking that up by code; for example "1" parses to 1. Returns
	 * null for text that is not a number and that the first lookup doesn't resolve, for a number
	 * with no matching type, and for a type whose code is 0. Callers therefore never see 0.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		if (eType == null) {
			return null;
		}
		if (eType.getCode().longValue() == 0L) {
			return null;
		}
		return eType.getCode();
	}

	/**
	 * Formal checks on the entitlement columns. A non-empty code skips all of them, since lookup
	 * by code needs nothing else. Otherwise a name and a resolvable type are required. The
	 * application must be blank exactly when the type is BUSINESS_ROLE, and type codes below 2
	 * other than 0 also need a permission type. Example: a non-business-role type with code 1, an
	 * application and no permission type fails at the last check.
	 */
	private boolean checkEntitlement(String entitlementName, String entitlementCode, String application, String entType, String pType, int counterRow) {
		if (entitlementCode != null && !entitlementCode.equals("")) {
			return true;
		}
		if (entitlementName == null || entitlementName.equals("")) {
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
		if (longType == null) {
			errorWrite("Entitlement type MALFORMED: " + entType + " is not a valid Type.", counterRow);
			return false;
		}

		if (application != null && !application.equals("")) {
			if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
				errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
				return false;
			}
		}
		else {
			if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
				errorWrite("Error. Application missing. Please insert application.", counterRow);
				return false;
			}
		}

		if (longType < 2L && longType.longValue() != 0L) {
			if (pType == null || pType.equals("")) {
				errorWrite("Error. Permission Type field missing.", counterRow);
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates the internal resource columns by kind and records the matching IntResource code in
	 * internalResType for processRow. Kind A needs a name, E is delegated to checkEntIntRes, OU
	 * needs a code, and R needs a name and an environment.
	 */
	private boolean checkIntResAuth(String res_auth_name, String res_auth_type, String res_auth_code, String res_spec_1, String res_spec_2,
			String res_spec_3, int counterRow) {
		this.internalResType = -1;

		if (res_auth_type == null) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Internal Resource Type MALFORMED.", counterRow);
			return false;
		}
		if (!res_auth_type.equalsIgnoreCase("A") && !res_auth_type.equalsIgnoreCase("E") && !res_auth_type.equalsIgnoreCase("OU")
				&& !res_auth_type.equalsIgnoreCase("R")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Internal Resource Type MALFORMED.", counterRow);
			return false;
		}

		if (res_auth_type.equalsIgnoreCase("A")) {
			if (res_auth_name == null || res_auth_name.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Internal Resource (Application name) missing.", counterRow);
				return false;
			}
			this.internalResType = (int) IntResource.APPLICATION.getCode();
		}
		if (res_auth_type.equalsIgnoreCase("E")) {
			// Arguments are reordered so that RESOURCE_SPEC_2 acts as the application,
			// RESOURCE_SPEC_1 as the type and RESOURCE_SPEC_3 as the permission type.
			if (!checkEntIntRes(res_auth_name, res_auth_code, res_spec_2, res_spec_1, res_spec_3, counterRow)) {
				return false;
			}
			this.internalResType = (int) IntResource.JOBROLE.getCode();
		}
		if (res_auth_type.equalsIgnoreCase("OU")) {
			if (res_auth_code == null || res_auth_code.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Internal Resource (OrgUnit code) missing.", counterRow);
				return false;
			}
			this.internalResType = (int) IntResource.ORGUNIT.getCode();
		}
		if (res_auth_type.equalsIgnoreCase("R")) {
			if (res_auth_name == null || res_auth_name.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Internal Resource (Risk name) missing.", counterRow);
				return false;
			}
			if (res_spec_2 == null || res_spec_2.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Error. Internal Resource (Risk Environment) missing.", counterRow);
				return false;
			}
			this.internalResType = (int) IntResource.RISK.getCode();
		}

		return true;
	}

	/**
	 * Applies the same rules as checkEntitlement to an entitlement used as an internal resource,
	 * with messages that name the internal resource.
	 */
	private boolean checkEntIntRes(String entitlementName, String entitlementCode, String application, String entType, String pType, int counterRow) {
		if (entitlementCode != null && !entitlementCode.equals("")) {
			return true;
		}
		if (entitlementName == null || entitlementName.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Internal Resource (Entitlement Name) missing.", counterRow);
			return false;
		}
		if (entType == null || entType.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("Error. Internal Resource (Entitlement Type) missing.", counterRow);
			return false;
		}
		Long longType = getExternalType(entType);
		if (longType == null) {
			errorWrite("Internal Resource (Entitlement Type) type MALFORMED: " + entType + " is not a valid Type.", counterRow);
			return false;
		}
		if (application != null && !application.equals("")) {
			if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
				errorWrite("Error. Internal Resource (Business Role type) is not assignable to an Application. Leave the Application field blank.",
						counterRow);
				return false;
			}
		}
		else {
			if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
				errorWrite("Error. Internal Resource Application field for Entitlement missing. Please insert application.", counterRow);
				return false;
			}
		}

		if (longType < 2L && longType.longValue() != 0L) {
			if (pType == null || pType.equals("")) {
				errorWrite("Error. Internal Resource Permission Type field for Entitlement missing.", counterRow);
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests a single iteration.
	 */
	@Override protected int getTotalIterationNumber() {
		return 1;
	}

}
