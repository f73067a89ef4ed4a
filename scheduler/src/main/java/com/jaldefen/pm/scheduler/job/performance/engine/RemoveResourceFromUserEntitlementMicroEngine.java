/*
 * Removes a resource that a user holds through a specific entitlement, driven by spreadsheet rows.
 * doWork validates each row with checkEntitlement and checkResource, which record the reason and
 * return false. It then resolves the user, the application when needed, the entitlement, and the
 * resource family, type and resource through one PersonResourceDAO. Before removing, it requires
 * that the user belongs to an OU, that the resource is assigned to that OU and not marked
 * inheritable there, that the user holds the entitlement, and that the resource is attached to the
 * user under it. getExternalType turns the type cell into the numeric type that steers which
 * checks and fields apply, and each row commits or rolls back on its own.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveResourceFromUserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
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
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveResourceFromUserEntitlementMicroEngine extends
		BulkLoadMicroEngine {
	public ErrorMessages doWork(Properties runningProperties, Packet packet)
			throws Exception {
		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		String dbUser = (String) runningProperties.get(JobKey.DBUSER
				.getValue());
		for (int i = 0; i < packet.getSize(); i++) {
			BulkRow row = (BulkRow) packet.getElement(i);

			String user_code = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.USER_CODE);
			String ent_name = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.ENTITLEMENT_NAME);
			String ent_code = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.ENTITLEMENT_CODE);
			String ent_type = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.ENTITLEMENT_TYPE);
			String application = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.ENTITLEMENT_APPLICATION);
			String permission_type = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.PERMISSION_TYPE);
			String res_name = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.RESOURCE_NAME);
			String res_type = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.RESOURCE_TYPE);
			String res_family = (String) row
					.get(RemoveResourceFromUserEntitlementDispatcher.RESOURCE_FAMILY);

			// Validation runs as user code, then entitlement fields, then resource fields, and
			// stops at the first failure, so a row with several gaps gets a single message.
			if (isEmpty(user_code)) {
				errorMessages.addMessage("Error. User code missing.", row
						.getRowNumber());
				continue;
			}

			if (!checkEntitlement(ent_name, ent_code, application, ent_type,
					permission_type, errorMessages, row))
				continue;

			if (!checkResource(res_name, res_type, res_family, errorMessages,
					row))
				continue;

			// A new DAO per row keeps rows independent; the finally block's rollback(true) runs on
			// every exit from the try, including each continue.
			PersonResourceDAO dao = new PersonResourceDAO(logger);
			try {

				// typeLong drives the branches below. When the type cell is unusable but an
				// entitlement code is given, the fixed value 9 is used; being at least 3, it skips
				// both the application lookup and the permission-type field, so the entitlement is
				// matched by code alone.
				Long typeLong = getExternalType(ent_type);
				if (typeLong == null) {
					if (!isEmpty(ent_code)) {
						typeLong = 9L;
					} else {
						continue;
					}
				}
				dao.setConnection(true, dbUser, "batch", "BATCH",
						IdeasApplications.ACCESSGOVERNANCECORE.getName());
				UserBean userBean = new UserBean();
				userBean.setCode(user_code);
				try {
					userBean = (UserBean) dao.checkAB(userBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error. User [" + user_code
							+ "] not found.", row.getRowNumber());
					continue;
				}

				// Example: a type of 1 or 2 triggers the application lookup, while 3 or the
				// fallback 9 does not. The bean that checkAB returns is not used later; the lookup
				// only rejects rows that name an unknown application.
				if (typeLong < 3L && typeLong != 0L) {
					ApplicationBean applBean = new ApplicationBean();
					applBean.setName(application);
					try {
						applBean = (ApplicationBean) dao.checkAB(applBean,
								true);
					} catch (BackendException e) {
						logger.error(e);
						errorMessages.addMessage("Error. Application ["
								+ application + "] not found.", row
								.getRowNumber());
						continue;
					}
				}

				EntitlementBean entitlementBean = new EntitlementBean();
				entitlementBean.setFulFilled(true);

				// With no entitlement code, the match uses name, type, the application if given,
				// and for types below 2 other than 0 the permission type; with a code, only the
				// code is set.
				if (ent_code == null || ent_code.equals("")) {
					entitlementBean.setName(ent_name);
					entitlementBean.setType(typeLong);
					if (application != null && !application.equals(""))
						entitlementBean.setApplication_name(application);
					if (typeLong < 2L && typeLong != 0L) {
						entitlementBean
								.setFunctionalityType_name(permission_type);
					}
				} else {
					entitlementBean.setCode(ent_code);
				}

				try {
					entitlementBean = (EntitlementBean) dao.checkAB(
							entitlementBean, true);
				} catch (BackendException e) {
					logger.error(e);
					// The message leaves out the application part only for type 3.
					String opt = (typeLong == 3L) ? "" : " on Application ["
							+ application + "]";
					errorMessages.addMessage("Entitlement [" + ent_name + "] "
							+ ent_code + " with Type [" + ent_type + "]" + opt
							+ " not found.", row.getRowNumber());
					continue;
				}
				// Clearing these fields means the bean passed on to findEntitlement and
				// removeResource carries no last-modification values from the lookup.
				entitlementBean.setLastModUser(null);
				entitlementBean.setLastModTime(null);

				ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
				resFamilyBean.setName(res_family);
				try {
					resFamilyBean = (ResourceFamilyBean) dao.checkAB(
							resFamilyBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error. Resource Family ["
							+ res_family + "] not found.", row.getRowNumber());
					continue;
				}

				ResourceTypeBean resTypeBean = new ResourceTypeBean();
				resTypeBean.setName(res_type);
				// The type is looked up under the family id just resolved, so a type name that
				// exists only under another family is reported as not found.
				resTypeBean.setResourcefamily_id(resFamilyBean.getId());
				try {
					resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean,
							true);
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error. Resource Type ["
							+ res_type + "] not found.", row.getRowNumber());
					continue;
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
					errorMessages.addMessage("Error. Resource [" + res_name
							+ "] Type " + res_type + " Family " + res_family
							+ " not found.", row.getRowNumber());
					continue;
				}

				// The OU code comes from the user bean returned by checkAB; without it the
				// resource cannot be checked against an OU assignment, so the row is rejected.
				if (userBean.getOrganizationalunit_code() == null
						|| userBean.getOrganizationalunit_code().equals("")) {
					errorMessages.addMessage("Error. Person " + user_code
							+ " is not assigned to any OrgUnit.", row
							.getRowNumber());
					continue;
				}

				GroupBean ouBean = new GroupBean();
				ouBean.setHierarchy_id(1L);
				ouBean.setCode(userBean.getOrganizationalunit_code());
				try {
					ouBean = (GroupBean) dao.checkAB(ouBean, true);
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error finding OrgUnit "
							+ userBean.getOrganizationalunit_code()
							+ " for Person " + user_code + ".", row
							.getRowNumber());
					continue;
				}

				// This DAO never calls setConnection; it receives the row's dao through setDAO and
				// runs the same OU-level findResource query that the OU removal engine uses.
				GroupResourceDAO orgResourceDAO = new GroupResourceDAO(logger);
				orgResourceDAO.setDAO(dao);

				BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
				try {
					blResource = orgResourceDAO.findResource(resBean, ouBean,
							"1", new Paging());
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error finding Resource "
							+ res_name + " for OrgUnit " + ouBean.getCode(),
							row.getRowNumber());
					continue;
				}

				// Only a non-null empty result stops the row here; a null result falls through to
				// the inheritance check, which also tests for null.
				if (blResource != null && blResource.size() < 1) {
					errorMessages.addMessage("Error. Resource " + res_name
							+ "  for OrgUnit " + ouBean.getCode()
							+ " (Person " + user_code + ") not found", row
							.getRowNumber());
					continue;
				}

				// Only the first returned resource is inspected; if its isinheritable value is 1,
				// the row gets a message starting "Skip." rather than "Error." and nothing is
				// removed.
				if (blResource != null && blResource.size() > 0) {
					ResourceBean rBean = (ResourceBean) blResource.get(0);
					if ((rBean.getIsinheritable() != null)
							&& (rBean.getIsinheritable().longValue() == 1)) {
						errorMessages.addMessage("Skip. Resource " + res_name
								+ " is assigned to user " + user_code
								+ " belonging to the OU " + ouBean.getCode()
								+ " by inheritance", row.getRowNumber());
						continue;
					}
				}

				// Like the OU DAO, this one receives the row's dao through setDAO; it confirms
				// that the user holds the resolved entitlement.
				PersonJRDAO userDAO = new PersonJRDAO(logger);
				userDAO.setDAO(dao);

				BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
				try {
					blEntitlement = userDAO.findEntitlement(entitlementBean,
							null, userBean, new Paging(), "1");
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error finding Entitlement "
							+ ent_name + " " + ent_code + " for User "
							+ user_code, row.getRowNumber());
					continue;
				}

				if (blEntitlement != null && blEntitlement.size() < 1) {
					errorMessages.addMessage("Error. Entitlement " + ent_name
							+ " " + ent_code + " for User " + user_code
							+ " not found", row.getRowNumber());
					continue;
				}

				// This is the last check before removal: the resource must be attached to this
				// user under this entitlement, and a non-null empty list rejects the row.
				BeanList<ResourceBean> blRes = new BeanList<ResourceBean>();
				try {
					blRes = dao.findResource(resBean, userBean, entitlementBean,
							2, false, new Paging(), "1");
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error finding Resource ["
							+ res_name + "] assigned to User " + user_code
							+ " with Entitlement " + ent_name + " " + ent_code,
							row.getRowNumber());
					continue;
				}

				if (blRes != null && blRes.size() < 1) {
					errorMessages.addMessage("Error. Resource " + res_name
							+ " is not assigned to User " + user_code
							+ " with Entitlement " + ent_name + " " + ent_code,
							row.getRowNumber());
					continue;
				}

				BeanList bl = new BeanList();
				bl.add(resBean);

				try {
					// After removal the row is committed, and the finally block then calls
					// rollback(true) as it does on every path.
					dao.removeResource(userBean, entitlementBean, bl);
				} catch (BackendException e) {
					logger.error(e);
					errorMessages.addMessage("Error removing Resource ["
							+ res_name + "] from User " + user_code
							+ " with Entitlement " + ent_name + " " + ent_code,
							row.getRowNumber());
					continue;
				}

				dao.commit();

			} catch (Exception e) {
				logger.error(e);
				errorMessages.addMessage("Error removing Resource.", row
						.getRowNumber());

			} finally {
				dao.rollback(true);
			}

		}

		return errorMessages;
	}

	/**
	 * Resolves the type cell first as an EntitlementType name, then as a numeric code. Example:
	 * "abc" matches no name and fails Long.parseLong, giving null; a number that matches no code
	 * also gives null. A type whose code is 0 is returned as null too, so callers never receive 0.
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
		if (eType.getCode().longValue() == 0)
			return null;
		return eType.getCode();
	}

	/**
	 * When an entitlement code is given, every other entitlement field is ignored and the row
	 * passes. Otherwise the name, the type, whether the type resolves, the application rule and
	 * the permission type are checked in that order, and the first failure is reported.
	 */
	private boolean checkEntitlement(String entitlementName,
			String entitlementCode, String application, String entType,
			String pType, ErrorMessages errorMessages, BulkRow row) {

		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				errorMessages.addMessage("The Entitlement name is missing.",
						row.getRowNumber());
				return false;
			}

			if (entType == null || entType.equals("")) {
				errorMessages.addMessage("The Entitlement Type is missing.",
						row.getRowNumber());
				return false;
			}

			Long longType = getExternalType(entType);
			if (longType == null) {
				errorMessages.addMessage("The Entitlement type is not formed correctly: "
						+ entType + " is not a valid Type.", row
						.getRowNumber());
				return false;
			}

			// An application is required for every type except business role and is forbidden for
			// business role. Example: a business-role row that names an application is rejected.
			if (application == null || application.equals("")) {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE
						.getCode()) {
					errorMessages.addMessage("The Application is missing.", row
							.getRowNumber());
					return false;
				}
			} else {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE
						.getCode()) {
					errorMessages
							.addMessage(
									"The Business Role is not assignable to an Application. Leave the Application field blank.",
									row.getRowNumber());
					return false;
				}
			}

			// A permission type is required only for types below 2 other than 0, the same
			// condition under which doWork sets the permission-type name on the entitlement.
			if (longType < 2L && longType != 0L
					&& (pType == null || pType.equals(""))) {
				errorMessages.addMessage("The Permission Type is missing.", row
						.getRowNumber());
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks name, then type, then family, and returns false at the first missing one after
	 * recording its message.
	 */
	private boolean checkResource(String resName, String resType,
			String resFamily, ErrorMessages errorMessages, BulkRow row) {
		if (isEmpty(resName)) {
			errorMessages.addMessage("The Resource name is missing.", row
					.getRowNumber());
			return false;
		}
		if (isEmpty(resType)) {
			errorMessages.addMessage("The Resource type is missing.", row
					.getRowNumber());
			return false;
		}

		if (isEmpty(resFamily)) {
			errorMessages.addMessage("The Resource family is missing.", row
					.getRowNumber());
			return false;
		}
		return true;
	}

}
