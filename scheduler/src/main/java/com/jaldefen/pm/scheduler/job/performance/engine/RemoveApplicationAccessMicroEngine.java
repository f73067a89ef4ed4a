/*
 * Removes external roles (entitlements) listed in bulk rows. For each row, formalChecks validates
 * the fields, and an EntitlementBean is built either from the code alone or from name or external
 * ref, type, application and permission type. The bean is then looked up and deleted in the row's
 * own DAO transaction. getExternalType turns the type column into a numeric code, and both
 * formalChecks and doWork use it. Errors add a message for the row and processing moves on to the
 * next row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveApplicationAccessDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveApplicationAccessMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String name = (String) row.get(RemoveApplicationAccessDispatcher.NAME);
            String code = (String) row.get(RemoveApplicationAccessDispatcher.CODE);
            String type = (String) row.get(RemoveApplicationAccessDispatcher.TYPE);
            String permission_type = (String) row.get(RemoveApplicationAccessDispatcher.PERMISSION_TYPE);
            String application = (String) row.get(RemoveApplicationAccessDispatcher.APPLICATION);
            String external_ref = (String) row.get(RemoveApplicationAccessDispatcher.EXTERNAL_REF);

            // A non-empty external ref replaces the name, so later checks and messages show the
            // external ref, and the lookup matches by external ref instead of by name.
            if ((external_ref != null) && !external_ref.equals("")) {
                name = external_ref;
            }

            if (this.formalChecks(name, code, type, application, permission_type, errorMessages, row)) {
                ExternalRoleDAO dao = new ExternalRoleDAO(this.logger);
                try {
                    dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

                    /* Setting entitlement */
                    EntitlementBean eBean = new EntitlementBean();
                    // A code identifies the role on its own; type, application and permission type
                    // are then ignored.
                    if ((code != null) && !code.equals("")) {
                        eBean.setCode(code);
                    } else {
                        Long typeLong = this.getExternalType(type);
                        if (typeLong == null) {
                            // The continue inside the try skips the commit, and the finally
                            // rollback still runs before the next row.
                            continue;
                        }
                        if ((external_ref != null) && !external_ref.equals("")) {
                            eBean.setExternalRef(name);
                        } else {
                            eBean.setName(name);
                        }
                        eBean.setType(typeLong);
                        eBean.setApplication_name(application);
                        // A role looked up without a code also needs a permission type. It is
                        // checked here rather than in formalChecks, so the message can name the
                        // role.
                        if ((permission_type != null) && !permission_type.equals("")) {
                            eBean.setFunctionalityType_name(permission_type);
                        } else {
                            errorMessages.addMessage("Error. Permission_Type field empty. External Role [" + name + "] needs the Permission_Type.", row.getRowNumber());
                            continue;
                        }
                    }

                    try {
                        // An exception from the lookup is reported as the role not being unique.
                        eBean = (EntitlementBean) dao.checkAB(eBean, false);
                    } catch (Exception e) {
                        errorMessages.addMessage("External role [" + name + "] " + code + " not unique.", row.getRowNumber());
                        continue;
                    }

                    // A missing or non-positive id after the lookup means no role matched.
                    if ((eBean.getId() == null) || (eBean.getId() <= 0)) {
                        errorMessages.addMessage("External role [" + name + "] " + code + " Type [" + type + "] not found.", row.getRowNumber());
                        continue;
                    }

                    try {
                        dao.deleteExternalRole(eBean);
                    } catch (Exception e) {
                        // The exception text is appended to the message, so the row's report shows
                        // the cause.
                        errorMessages.addMessage("Error removing External role [" + name + "] " + code + " Type [" + type + "] . " + e, row.getRowNumber());
                        continue;
                    }

                    dao.commit();
                } catch (Exception ex) {
                    this.logger.error(ex);
                    errorMessages.addMessage("Error removing Application Access.", row.getRowNumber());
                } finally {
                    dao.rollback(true);
                }
            }
        }
        return errorMessages;
    }

    /**
     * Accepts the type either as a name known to EntitlementType or as a number. It returns the
     * code only when that code is 1 or negative, and null otherwise. For example, "5" parses to 5;
     * if 5 is a known code it is still refused because 5 is not 1 and is greater than -1, while a
     * known code of -2 is returned.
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

        if (eType == null) {
            return null;
        }

        if ((eType.getCode() != 1) && (eType.getCode() > -1)) {
            return null;
        }

        return eType.getCode();
    }

    /**
     * These checks apply only when the code is empty, and they stop at the first failure, so a row
     * missing both name and type reports only the name. With a non-empty code the method always
     * returns true.
     */
    private boolean formalChecks(String entName, String entCode, String entType, String application, String permission_type, ErrorMessages errorMessages, BulkRow row) {
        if ((entCode == null) || entCode.equals("")) {
            if ((entName == null) || entName.equals("")) {
                errorMessages.addMessage("Error. External role Name or External Ref missing.", row.getRowNumber());
                return false;
            }
            if ((entType == null) || entType.equals("")) {
                errorMessages.addMessage("Error. External role Type missing.", row.getRowNumber());
                return false;
            }

            // The type is converted here as well as in doWork, so a row with an invalid type is
            // rejected before any connection is opened.
            Long longType = this.getExternalType(entType);
            if (longType == null) {
                errorMessages.addMessage("External role type is not formed correctly: " + entType + " is not a valid Type.", row.getRowNumber());
                return false;
            }

            if ((application == null) || application.equals("")) {
                errorMessages.addMessage("Error. Application missing.", row.getRowNumber());
                return false;
            }
        }

        return true;
    }
}
