/*
 * Links permissions to activities, one spreadsheet row at a time across the packet. For each row
 * it checks the sheet 1 fields and resolves the activity reference through the sheet 2 map carried
 * by the packet. It then opens its own connection and looks up the environment, the permission and
 * the activity, and attaches the permission to the activity through executeLastAction. A row that
 * fails any check records a message with its row number and is skipped, and only rows that pass
 * every step are committed. A dependency packet instead triggers one domain-task recalculation and
 * returns no messages.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.AddEntitlement2ActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arc.packet.Entitlement2ActivityPacket;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.hbean.entitlement.Entitlement;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.enumerations.PermissionStatus;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.backend.hbean.Environment;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.HashMap;
import java.util.Properties;

/**
 * Adds permissions to activities
 */
public class AddEntitlement2ActivityMicroEngine extends BulkLoadMicroEngine {


    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        Entitlement2ActivityPacket iuPacket = (Entitlement2ActivityPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        HashMap<String, HashMap<String, String>> secondSheetValue = iuPacket.getSecondSheetValue();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        boolean dependencyPacket = properties.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());
        // The flag alone selects this path. It recalculates domain tasks for the environment
        // returned by checkEnvironment, and null is returned whether that succeeds or fails.
        if (dependencyPacket) {
            TaskDAO tDao = new TaskDAO(logger);
            try {
                tDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                Environment environment = tDao.checkEnvironment(null, dbUser);
                tDao.calculateDomainTask(environment.getId());
                tDao.commit();
            } catch (Exception e) {
                logger.error(e);
                return null;
            } finally {
                // Runs on every exit from the try, after the commit as well as after a failure.
                tDao.rollback(true);
            }
            return null;
        }
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String app = (String) row.get(AddEntitlement2ActivityDispatcher.APPLICATION);
            String fType = (String) row.get(AddEntitlement2ActivityDispatcher.PERMISSION_TYPE);
            String entitlement = (String) row.get(AddEntitlement2ActivityDispatcher.ENTITLEMENT);
            String entitlementCode = (String) row.get(AddEntitlement2ActivityDispatcher.ENTITLEMENT_CODE);
            String reference = (String) row.get(AddEntitlement2ActivityDispatcher.REFERENCE);

            // A permission code alone identifies the permission, so only when it is blank are
            // name, application and type required. For example, a blank code, name "X" and a blank
            // application stop at the application message.
            if (entitlementCode == null || entitlementCode.equals("")) {
                if (entitlement == null || entitlement.equals("")) {
                    errorMessages.addMessage("Error. Permission name missing.", row.getRowNumber());
                    continue;
                } else {
                    if ((app == null || app.equals(""))) {
                        errorMessages.addMessage("Error. Application element missing.", row.getRowNumber());
                        continue;
                    } else if ((fType == null || fType.equals(""))) {
                        errorMessages.addMessage("Error. Permission type element missing.", row.getRowNumber());
                        continue;
                    }
                }
            }

            // A reference of "0" is rejected just like a blank one.
            if (reference == null || reference.equals("") || reference.equals("0")) {
                errorMessages.addMessage("Error. Activity reference not present.", row.getRowNumber());
                continue;
            }

            // The reference must match a sheet 2 ACTIVITY_REF value exactly; the inner map holds
            // that row's column values.
            HashMap<String, String> mappaTask = secondSheetValue.get(reference);
            if (mappaTask == null) {
                errorMessages.addMessage("ACTIVITY_REF not found. \'" + reference + "\'", row.getRowNumber());
                continue;
            }

            String activity = null;
            String code = null;
            String environment = null;
            activity = mappaTask.get(AddEntitlement2ActivityDispatcher.ACTIVITY_NAME);
            if ((activity == null || activity.equals(""))) {
                errorMessages.addMessage("Activity field missing.", row.getRowNumber());
                continue;
            }
            // Environment may be blank, but activity name and code may not.
            environment = mappaTask.get(AddEntitlement2ActivityDispatcher.ENVIRONMENT);
            code = mappaTask.get(AddEntitlement2ActivityDispatcher.CODE);
            if (code == null || code.equals("")) {
                errorMessages.addMessage("Code field missing.", row.getRowNumber());
                continue;
            }

            // Each row gets its own connection and transaction, so a later row's failure does not
            // undo earlier committed rows.
            EntitlementDAO dao = new EntitlementDAO(logger);
            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                EnvironmentDAO envDao = new EnvironmentDAO(logger);
                envDao.setDAO(dao);
                EnvironmentBean envBean = new EnvironmentBean();
                // A blank environment name looks up the environment flagged as working instead of
                // one found by name.
                if (environment == null || environment.equals("")) {
                    envBean.setWorking(1L);
                } else {
                    envBean.setName(environment);
                }
                // An exception from checkAB is reported as more than one match, and a result
                // without a positive id is reported as no match.
                try {
                    envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
                } catch (Exception e) {
                    errorMessages.addMessage("Environment [" + environment + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (envBean.getId() == null || envBean.getId() < 1) {
                    errorMessages.addMessage("Environment [" + environment + "] not found.", row.getRowNumber());
                    continue;
                }

                EntitlementBean pBean = new EntitlementBean();
                // The search criteria follow the validation above: the code when one is given,
                // otherwise type, name, application and permission type together.
                if (entitlementCode != null && !entitlementCode.equals("")) {
                    pBean.setCode(entitlementCode);
                } else {
                    pBean.setType(EntitlementType.PERMISSION.getCode());
                    pBean.setName(entitlement);
                    pBean.setApplication_name(app);
                    pBean.setFunctionalityType_name(fType);
                }
                try {
                    pBean = (EntitlementBean) dao.checkAB(pBean, false);

                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Permission not unique.", row.getRowNumber());
                    continue;
                }
                if (pBean.getId() == null || pBean.getId() < 1) {
                    errorMessages.addMessage("Permission [" + entitlement + "] " + entitlementCode + " not found. Record skipped.", row.getRowNumber());
                    continue;
                }
                // Rejects an entitlement that exists but is not a permission, which can happen
                // when searching by code alone.
                if (pBean.getType() != EntitlementType.PERMISSION.getCode()) {
                    errorMessages.addMessage("Error. Entitlement " + entitlementCode + " is not Permission.", row.getRowNumber());
                    continue;
                }

                TaskDAO taskDao = new TaskDAO(logger);
                taskDao.setDAO(dao);
                // The activity is matched on name, code and the resolved environment id together.
                TaskBean rpdTaskBean = new TaskBean();
                rpdTaskBean.setName(activity);
                rpdTaskBean.setEnvironment_id(envBean.getId());
                rpdTaskBean.setCode(code);
                try {
                    rpdTaskBean = (TaskBean) taskDao.checkAB(rpdTaskBean, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Activity [" + activity + "] is not unique.", row.getRowNumber());
                    continue;
                }
                if (rpdTaskBean.getId() == null || rpdTaskBean.getId() < 1) {
                    errorMessages.addMessage("Activity [" + activity + "] not found.", row.getRowNumber());
                    continue;
                }

                BeanList<EntitlementBean> permission = new BeanList<EntitlementBean>();
                permission.add(pBean);
                // A false result means the link failed and a message is already recorded. The
                // continue still runs the finally block, so nothing from this row is committed.
                if (!executeLastAction(dao, permission, rpdTaskBean, envBean, errorMessages, row)) {
                    continue;
                }
                dao.commit();
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage(e.getMessage(), row.getRowNumber());
            } finally {
                dao.rollback(true);
            }
        }
        return errorMessages;
    }

    /**
     * Adds the permission in listPBean to the activity and returns false only when that add fails.
     * When it updates the status, it reloads the entitlement by id, sets it to LINKED and commits
     * through the shared connection. A failure in that step only records a warning and still
     * returns true, so the caller commits the link anyway.
     */
    protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, ErrorMessages errorMessages, BulkRow row) throws BackendException {
        TaskDAO taskDao = new TaskDAO(logger);
        taskDao.setDAO(dao);
        // Only the first element is used, both for the status update and for the error texts.
        EntitlementBean pBean = listPBean.get(0);
        try {
            taskDao.addProfile(listPBean, tBean, envBean, false, false);
        } catch (BackendException e) {
            errorMessages.addMessage("Error adding Permission [" + pBean.getName() + "] " + pBean.getCode() + "  of Application [" + pBean.getApplication_name() + "] to Activity [" + tBean.getName() + "].", row.getRowNumber());
            return false;
        }

        //if the permission was already linked it does not update the status
        if (pBean.getState() == null || (!pBean.getState().equals(PermissionStatus.LINKED.getCode()))) {
            EntitlementDAO daoE = new EntitlementDAO(logger);
            daoE.setDAO(dao);
            Entitlement ent = new Entitlement();
            ent.setId(pBean.getId());
            try {
                ent = (Entitlement) daoE.getCntSQL().cmdHome.checkID(ent, true);
                ent.setState(PermissionStatus.LINKED.getCode());
                daoE.getCntSQL().cmdHome.commit();
            } catch (Exception e) {
                errorMessages.addMessage("Warning. Permission Added: error updating Permission [" + pBean.getName() + "] " + pBean.getCode() + " with Permission Status LINKED.", row.getRowNumber());
            }
        }
        return true;
    }

}
