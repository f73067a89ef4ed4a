/*
 * Attaches resources to entitlements that users already hold, one spreadsheet row at a time, and
 * returns the errors the rows produce. For each row, doWork first runs formal checks
 * (checkEntitlement, checkResource, getExternalType), then resolves the user, application,
 * entitlement, resource family, resource type and resource through a new PersonResourceDAO. It
 * then requires that the resource is assigned to the user's OrgUnit without inheritance and that
 * the user holds the entitlement, and only then adds the resource and commits. Rows are
 * independent: each gets its own DAO and connection, and a failing row is recorded in the packet's
 * ErrorMessages under its row number while the loop moves on.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddResource2UserEntitlementDispatcher;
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

/**
 * Bulk-load worker that handles one packet of rows taken from the
 * AddResource2UserEntitlementDispatcher columns.
 */
public class AddResource2UserEntitlementMicroEngine extends BulkLoadMicroEngine {

    /**
     * Processes every row of the packet and returns the same ErrorMessages instance the packet
     * carries, so messages already in it are kept and new ones are appended.
     */
    @Override
    public ErrorMessages doWork(Properties props, Packet packet) throws Exception {

        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        // Database user read from the job properties; each row's connection is opened as this
        // user.
        String dbUser = (String) props.get(JobKey.DBUSER.getValue());

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            // All nine values are read by the dispatcher's column keys and cast to String, so a
            // non-string cell would throw here, outside the per-row try block.
            String user_code = (String) row.get(AddResource2UserEntitlementDispatcher.USER_CODE);
            String ent_name = (String) row.get(AddResource2UserEntitlementDispatcher.ENTITLEMENT_NAME);
            String ent_code = (String) row.get(AddResource2UserEntitlementDispatcher.ENTITLEMENT_CODE);
            String ent_type = (String) row.get(AddResource2UserEntitlementDispatcher.ENTITLEMENT_TYPE);
            String application = (String) row.get(AddResource2UserEntitlementDispatcher.ENTITLEMENT_APPLICATION);
            String permission_type = (String) row.get(AddResource2UserEntitlementDispatcher.PERMISSION_TYPE);
            String res_name = (String) row.get(AddResource2UserEntitlementDispatcher.RESOURCE_NAME);
            String res_type = (String) row.get(AddResource2UserEntitlementDispatcher.RESOURCE_TYPE);
            String res_family = (String) row.get(AddResource2UserEntitlementDispatcher.RESOURCE_FAMILY);

            // Only the first failing formal check applies. A row that fails checkEntitlement or
            // checkResource gets two messages: the specific one written by the check and the
            // generic one added here.
            if (isEmpty(user_code)) {
                errorMessages.addMessage("Error. User code missing.", row.getRowNumber());
            }
            else if (!checkEntitlement(ent_name, ent_code, application, ent_type, permission_type, errorMessages,
                    row)) {
                errorMessages.addMessage("Error in Formal Checks for Entitlement!", row.getRowNumber());
            } else if (!checkResource(res_name, res_type, res_family, errorMessages, row)) {
                errorMessages.addMessage("Error in Formal Checks for Resource!", row.getRowNumber());
            } 
            else {
                // A fresh DAO per row keeps each row's connection and transaction separate from
                // the others.
                PersonResourceDAO dao = new PersonResourceDAO(logger);

                try {
                    // With an entitlement code given, the type may be blank or unknown, so null is
                    // replaced by 9. Without a code, checkEntitlement has already rejected a null
                    // type, so the row only reaches here with a valid type.
                    Long typeLong = getExternalType(ent_type);
                    if (typeLong == null) {
                        if (ent_code != null && !ent_code.equals("")) {
                            typeLong = 9L; // type not specified
                        } else {
                            continue;
                        }
                    }
                    // The connection is opened before the first lookup; each checkAB lookup below
                    // uses it.
                    dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

                    UserBean userBean = new UserBean();
                    userBean.setCode(user_code);
                    // Each lookup sends a bean with only its search fields set to checkAB and
                    // keeps the returned bean. A BackendException is reported as "not found", and
                    // continue skips the rest of the row.
                    try {
                        userBean = (UserBean) dao.checkAB(userBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage("Error. User [" + user_code + "] not found.", row.getRowNumber());
                        continue;
                    }

                    // The application is only looked up for types 1 and 2. For example, type 2
                    // checks the application, while type 3 or the substituted 9 skips this step.
                    // The result is not kept; the step only confirms that the application exists.
                    if (typeLong < 3L && typeLong.longValue() != 0L) {
                        ApplicationBean applBean = new ApplicationBean();
                        applBean.setName(application);
                        try {
                            applBean = (ApplicationBean) dao.checkAB(applBean, true);
                        } catch (BackendException be) {
                            logger.error(be);
                            errorMessages
                                    .addMessage("Error. Application [" + application + "] not found.", row.getRowNumber());
                            continue;
                        }
                    }

                    EntitlementBean entitlementBean = new EntitlementBean();
                    // The entitlement is looked up either by code alone or by name, type and the
                    // optional application. The fulfilled flag is set in both cases.
                    entitlementBean.setFulFilled(true);

                    if (ent_code != null && !ent_code.equals("")) {
                        entitlementBean.setCode(ent_code);
                    } else {
                        // if code not set, look for the entitlement by name and type (and application
                        // if provided)
                        entitlementBean.setName(ent_name);
                        entitlementBean.setType(typeLong);
                        if (application != null && !application.equals("")) {
                            entitlementBean.setApplication_name(application);
                        }
                        // The permission type is only part of the search for type 1, matching the
                        // rule in checkEntitlement that it is required only for that type.
                        if (typeLong < 2L && typeLong.longValue() != 0L) {
                        	entitlementBean.setFunctionalityType_name(permission_type);
                        }
                    }
                    
                    try {
                        entitlementBean = (EntitlementBean) dao.checkAB(entitlementBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        // For type 3 the message leaves out the application clause, because no
                        // application was part of the lookup.
                        String opt = (typeLong.longValue() == 3L ? "" : " on Application [" + application + "]");
                        errorMessages.addMessage("Entitlement [" + ent_name + "] " + ent_code + " with Type [" + ent_type
                                + "]" + opt + " not found.", row.getRowNumber());
                        continue;
                    }
                    // The last-modification fields of the found entitlement are cleared before the
                    // bean is passed on to findEntitlement and addResource.
                    entitlementBean.setLastModUser(null);
                    entitlementBean.setLastModTime(null);

                    ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
                    resFamilyBean.setName(res_family);
                    try {
                        resFamilyBean = (ResourceFamilyBean) dao.checkAB(resFamilyBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage("Error. Resource Family [" + res_family + "] not found.",
                                row.getRowNumber());
                        continue;
                    }

                    // A resource type is resolved within the family found above, so the same type
                    // name in another family does not match.
                    ResourceTypeBean resTypeBean = new ResourceTypeBean();
                    resTypeBean.setName(res_type);
                    resTypeBean.setResourcefamily_id(resFamilyBean.getId());
                    try {
                        resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage("Error. Resource Type [" + res_type + "] not found.",
                                row.getRowNumber());
                        continue;
                    }

                    // The resource is searched by name together with the family and type ids and
                    // names resolved above.
                    ResourceBean resBean = new ResourceBean();
                    resBean.setName(res_name);
                    resBean.setResourcefamily_id(resFamilyBean.getId());
                    resBean.setResourcefamily_name(res_family);
                    resBean.setResourcetype_id(resTypeBean.getId());
                    resBean.setResourcetype_name(res_type);
                    try {
                        resBean = (ResourceBean) dao.checkAB(resBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage("Error. Resource [" + res_name + "] Type " + res_type + " Family "
                                + res_family + " not found.", row.getRowNumber());
                        continue;
                    }

                    // Check on Resource that excludes resources assigned by inheritance
                    if (userBean.getOrganizationalunit_code() == null || userBean.getOrganizationalunit_code().equals("")) {
                        errorMessages.addMessage("Error. Person " + user_code + " is not assigned to any OrgUnit.", row.getRowNumber());
                        continue;
                    }

                    // The OrgUnit is looked up by the user's OU code within hierarchy id 1.
                    GroupBean ouBean = new GroupBean();
                    ouBean.setHierarchy_id(1L);
                    ouBean.setCode(userBean.getOrganizationalunit_code());
                    try {
                        ouBean = (GroupBean) dao.checkAB(ouBean, true);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage("Error finding OrgUnit " + userBean.getOrganizationalunit_code() + " for Person " 
                                + user_code + ".", row.getRowNumber());
                        continue;                        
                    }
                    GroupResourceDAO orgResourceDAO = new GroupResourceDAO(logger);
                    orgResourceDAO.setDAO(dao);
                    BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
                    try {
                        // Lists the OrgUnit's assignments of this resource. Only the first
                        // returned bean is inspected below.
                        blResource = orgResourceDAO.findResource(resBean, ouBean, "1", new Paging());
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages
                                .addMessage("Error finding Resource " + res_name + " for OrgUnit " + ouBean.getCode(),
                                        row.getRowNumber());
                        continue;
                    }
                    // An empty list means the resource is not available to the user's OrgUnit, and
                    // the row fails. A null list satisfies neither branch, and processing
                    // continues to the entitlement check.
                    if (blResource != null && blResource.size() < 1) {
                        errorMessages.addMessage("Error. Resource " + res_name + "  for OrgUnit " + ouBean.getCode() + " (Person " + user_code + ") not found",
                                row.getRowNumber());
                        continue;
                    } else if (blResource != null && blResource.size() > 0) {
                        ResourceBean rBean = (ResourceBean) blResource.get(0);
                        // An isinheritable value of 1 means the user already gets the resource
                        // through the OrgUnit, so the row is skipped with a message rather than
                        // treated as an error. Any other value, or null, lets the row continue.
                        if (rBean.getIsinheritable() != null && rBean.getIsinheritable() == 1) {
                            errorMessages.addMessage("Skip. Resource " + res_name + " already assigned to user "
                                    + user_code + " belonging to the OU " + ouBean.getCode() + " by inheritance",
                                    row.getRowNumber());
                            continue;
                        }
                    }

                    // The second DAO shares the row's connection through setDAO, so its queries
                    // run in the same transaction.
                    PersonJRDAO userDAO = new PersonJRDAO(logger);
                    userDAO.setDAO(dao);
                    BeanList<EntitlementBean> blEntitlement = new BeanList<EntitlementBean>();
                    try {
                        // Confirms that the user already holds the resolved entitlement. An empty
                        // result rejects the row, so this job never grants the entitlement itself.
                        blEntitlement = userDAO.findEntitlement(entitlementBean, null, userBean, new Paging(), "1");
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages
                                .addMessage(
                                        "Error finding Entitlement " + ent_name + " " + ent_code + " for User "
                                                + user_code, row.getRowNumber());
                        continue;
                    }
                    if (blEntitlement != null && blEntitlement.size() < 1) {
                        errorMessages.addMessage("Error. Entitlement " + ent_name + " " + ent_code + " for User "
                                + user_code + " not found", row.getRowNumber());
                        continue;
                    }

                    // addResource takes a list, but this row always passes exactly one resource.
                    BeanList bl = new BeanList();
                    bl.add(resBean);
                    try {
                        dao.addResource(userBean, entitlementBean, bl);
                    } catch (BackendException be) {
                        logger.error(be);
                        errorMessages.addMessage(
                                "Error adding Resource [" + res_name + "] to User " + user_code + " with Entitlement "
                                        + ent_name + " " + ent_code, row.getRowNumber());
                        continue;
                    }
                    // Commit is only reached when every lookup and the add succeeded for this row.
                    dao.commit();

                } catch (Exception e) {
                    logger.error(e);
                    errorMessages.addMessage("Error adding Resource.", row.getRowNumber());
                } finally {
                    // The finally block runs on every exit from the try, including each continue.
                    // rollback(true) is therefore called once for every row that reached the DAO
                    // stage, whether it succeeded or failed.
                    dao.rollback(true); 
                }
            }
        }

        return errorMessages;
    }

    /**
     * Formal checks on the entitlement fields; an entitlement given by code is not checked further.
     */
    private boolean checkEntitlement(String entitlementName, String entitlementCode, String application, String entType,
            String pType, ErrorMessages errorMessages, BulkRow row) {

        // With a code present, every check is skipped and true is returned, so name, type,
        // application and permission type may all be blank.
        if (entitlementCode == null || entitlementCode.equals("")) {
            if (entitlementName == null || entitlementName.equals("")) {
                errorMessages.addMessage("The Entitlement name is missing.", row.getRowNumber());
                return false;
            }
            // Type
            if (entType == null || entType.equals("")) {
                errorMessages.addMessage("The Entitlement Type is missing.", row.getRowNumber());
                return false;
            }
            // A type that is present but unrecognised, or that resolves to code 0, is rejected
            // here, because getExternalType returns null in both cases.
            Long longType = getExternalType(entType);
            if (longType == null) {
                errorMessages.addMessage("The Entitlement type is not formed correctly: " + entType
                        + " is not a valid Type.", row.getRowNumber());
                return false;
            }

            // Application: required except for Business Roles, which must not have one
            if (application == null || application.equals("")) {
            	if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
                    errorMessages.addMessage("The Application is missing.", row.getRowNumber());
                    return false;            		
            	}
            } else {
            	if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
                    errorMessages.addMessage("The Business Role is not assignable to an Application. "
                    		+ "Leave the Application field blank.", 
                    		row.getRowNumber());
                    return false;            		
            	}
            }
            
            // Permission Type
            if (longType < 2L && longType.longValue() != 0L) {

                if (pType == null || pType.equals("")) {
                    errorMessages.addMessage("The Permission Type is missing.", row.getRowNumber());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resolves the entitlement type code from its name or numeric value; returns null if unknown or zero.
     */
    private Long getExternalType(String entType) {
        // Resolution tries the string form first and then the numeric form. For example, input "2"
        // that matches no string lookup is parsed as 2 and resolved with get(2L), while "abc"
        // throws NumberFormatException and yields null.
        EntitlementType eType = EntitlementType.get(entType);

        if (eType == null) {
            try {
                Long longType = Long.parseLong(entType);
                eType = EntitlementType.get(longType);
            } catch (NumberFormatException e) {
                // the type isn't a number
                return null;
            }
        }
        // Reached when the numeric lookup found no type either.
        if (eType == null) {
            return null;
        }
        // A type whose code is 0 is treated like an unknown type, so callers can rely on a
        // non-null result never being 0.
        if (eType.getCode().longValue() == 0L) {
            return null;
        }
        return eType.getCode();
    }

    /**
     * checks in the resource for mandatory values
     */
    private boolean checkResource(String resName, String resType, String resFamily, ErrorMessages errorMessages,
            BulkRow row) {
        // Checks run in the order name, type, family, and only the first missing field is
        // reported.
        if (isEmpty(resName)) {
            errorMessages.addMessage("The Resource name is missing.", row.getRowNumber());
            return false;
        }
        if (isEmpty(resType)) {
            errorMessages.addMessage("The Resource type is missing.", row.getRowNumber());
            return false;
        }
        if (isEmpty(resFamily)) {
            errorMessages.addMessage("The Resource family is missing.", row.getRowNumber());
            return false;
        }
        return true;
    }
}
