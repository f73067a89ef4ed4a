/*
 * Links SAP risk entitlements to activities in bulk, one spreadsheet row at a time. doWork checks
 * each row's fields and resolves its activity reference through the second-sheet map. It then
 * looks up the environment, the entitlement and the task through DAOs that all sit on one per-row
 * CcsDAO, and passes the matches to executeLastAction, which adds the profile and marks the
 * entitlement LINKED. Each row commits only on full success, and the finally block always rolls
 * back, so a failed row does not undo rows already committed. A dependency packet instead
 * recalculates domain tasks and returns null.
 */
package com.jaldefen.pm.scheduler.job.arcs.engine;

import com.jaldefen.ccs.backend.dao.CcsDAO;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.AddRiskEntitlement2ActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arcs.packet.RiskEntitlement2ActivityPacket;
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

public class AddRiskEntitlement2ActivityMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        // The cast assumes the dispatcher built this packet type; any other Packet throws
        // ClassCastException.
        RiskEntitlement2ActivityPacket iuPacket = (RiskEntitlement2ActivityPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        // Maps an activity reference to the column values of its row on the second sheet.
        HashMap<String, HashMap<String, String>> secondSheetValue = iuPacket.getSecondSheetValue();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        // Only the presence of the key selects dependency mode; its value is never read.
        boolean dependencyPacket = properties.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());
        if (dependencyPacket) {
            TaskDAO tDao = new TaskDAO(logger);
            try {
                tDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                Environment environment = tDao.checkEnvironment(null, dbUser);
                tDao.calculateDomainTask(environment.getId());
                tDao.commit();
            } catch (Exception e) {
                logger.error(e);
            } finally {
                // Runs after a commit as well as after a failure; an exception here is only
                // logged.
                tDao.rollback(true);
            }
            // Returns null rather than errorMessages, so this mode reports no row messages.
            return null;
        }
        // Each failed check records a message with the row number and moves on with continue, so
        // one bad row never stops the batch.
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String sapSystem = (String) row.get(AddRiskEntitlement2ActivityDispatcher.SAP_SYSTEM);
            String riskEntitlement = (String) row.get(AddRiskEntitlement2ActivityDispatcher.RISKENTITLEMENT_NAME);
            String transaction = (String) row.get(AddRiskEntitlement2ActivityDispatcher.TRANSACTION_NAME);
            String reference = (String) row.get(AddRiskEntitlement2ActivityDispatcher.REFERENCE);
            if (sapSystem == null || sapSystem.equals("")) {
                errorMessages.addMessage("SAP System element missing.", row.getRowNumber());
                continue;
            }
            if (riskEntitlement == null || riskEntitlement.equals("") ) {
                errorMessages.addMessage("SAP Authorization element missing.", row.getRowNumber());
                continue;
            }
            // A reference of "0" counts as absent, so it never reaches the second-sheet lookup.
            if (reference == null || reference.equals("") || reference.equals("0")) {
                errorMessages.addMessage("Activity reference not present.", row.getRowNumber());
                continue;
            }
            HashMap<String, String> mappaTask = secondSheetValue.get(reference);
            if (mappaTask == null) {
                errorMessages.addMessage("ACTIVITY_REF not found. '" + reference + "'", row.getRowNumber());
                continue;
            }
            String activity = null;
            String environment = null;
            String code = null;
            activity = (String) mappaTask.get(AddRiskEntitlement2ActivityDispatcher.ACTIVITY_NAME);
            if (activity == null || activity.equals("")) {
                errorMessages.addMessage("Activity field missing.", row.getRowNumber());
                continue;
            }
            // The environment may be blank, since the lookup below falls back to the working
            // environment; code has no such fallback and is required.
            environment = (String) mappaTask.get(AddRiskEntitlement2ActivityDispatcher.ENVIRONMENT);
            code = (String) mappaTask.get(AddRiskEntitlement2ActivityDispatcher.CODE);
            if (code == null || code.equals("")) {
                errorMessages.addMessage("Code field missing.", row.getRowNumber());
                continue;
            }
            CcsDAO ccsDAO = new CcsDAO(logger);
            try {
                ccsDAO.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");
                EnvironmentDAO envDao = new EnvironmentDAO(logger);
                // envDao uses ccsDAO's connection, so its lookups belong to this row's
                // transaction.
                envDao.setDAO(ccsDAO);

                EnvironmentBean envBean = new EnvironmentBean();
                // A named environment is matched by name; otherwise the bean is matched on working
                // = 1, and the messages below then print the blank or null name, for example
                // "Environment [null] not found."
                if (environment != null && !environment.equals("")) {
                    envBean.setName(environment);
                }
                else {
                    envBean.setWorking(new Long(1));
                }

                try {
                    // Any exception from checkAB is reported as a non-unique environment; the
                    // continue still passes through finally, which rolls back.
                    envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
                }
                catch (Exception e) {
                    logger.error(e);
                    errorMessages.addMessage("Environment [" + environment + "] not unique.", row.getRowNumber());
                    continue;
                }
                // A missing or non-positive id means no match was found.
                if (envBean.getId() == null || envBean.getId() < 1) {
                    errorMessages.addMessage("Environment [" + environment + "] not found.", row.getRowNumber());
                    continue;
                }
                EntitlementDAO dao = new EntitlementDAO(logger);
                dao.setDAO(ccsDAO);
                //Check Permission
                EntitlementBean pBean = new EntitlementBean();
                // The permission is matched on type, name, SAP system, the RISK_ENTITLEMENT
                // functionality type and, only when given, the transaction as value.
                pBean.setType(EntitlementType.PERMISSION.getCode());
                pBean.setName(riskEntitlement);
                pBean.setApplication_name(sapSystem);
                pBean.setFunctionalityType_name("RISK_ENTITLEMENT");
                if (transaction != null && !transaction.equals("")) {
                    pBean.setValue(transaction);
                }
                try {
                    pBean = (EntitlementBean) dao.checkAB(pBean, false);
                }
                catch (BackendException e) {
                    logger.error(e);
                    errorMessages.addMessage("SAP Authorization not unique.", row.getRowNumber());
                    continue;
                }
                if (pBean.getId() == null || pBean.getId() < 1) {
                    errorMessages.addMessage(
                            "SAP Authorization [" + riskEntitlement + "] not found on Sap System [" +
                            sapSystem + "]. Record skipped.", row.getRowNumber());
                    continue;
                }

                TaskDAO taskDao = new TaskDAO(logger);
                // taskDao is chained to the entitlement DAO, which itself sits on ccsDAO, so all
                // three share the row's connection.
                taskDao.setDAO(dao);
                TaskBean rpdTaskBean = new TaskBean();
                rpdTaskBean.setName(activity);
                // The task is matched by name, code and the id of the environment resolved above,
                // so the same activity in another environment is not found.
                rpdTaskBean.setEnvironment_id(envBean.getId());
                rpdTaskBean.setCode(code);
                try {
                    rpdTaskBean = (TaskBean) taskDao.checkAB(rpdTaskBean, false);
                }
                catch (BackendException e) {
                    logger.error(e);
                    errorMessages.addMessage(
                            "The activity [" + activity + "] with Code [" + code +
                            "] is not unique.", row.getRowNumber());
                    continue;
                }
                if (rpdTaskBean.getId() == null || rpdTaskBean.getId() < 1) {
                    errorMessages.addMessage(
                            "Activity [" + activity + "] with Code [" + code +"] not found on Environment [" + envBean.getName() + "].", row.getRowNumber());
                    continue;
                }
                // addProfile takes a list, so the single permission is wrapped in a one-element
                // BeanList.
                BeanList<EntitlementBean> permission = new BeanList<EntitlementBean> ();
                permission.add(pBean);
                // False means a message is already recorded; skipping the commit lets finally roll
                // back this row's work.
                if (!executeLastAction(dao, permission, rpdTaskBean, envBean, errorMessages, row))
                    continue;
                // Reached only when every lookup and the link succeeded.
                ccsDAO.commit();
            }
            catch (Exception e) {
                logger.error(e);
                // The raw exception message, which may be null, becomes the row's error text.
                errorMessages.addMessage(e.getMessage(), row.getRowNumber());

            }
            finally {
                ccsDAO.rollback(true);
            }
        }
        return errorMessages;
    }

    /**
     * Adds the permission list to the task in the environment and then sets the first permission's
     * state to LINKED. It returns false only when addProfile throws; a failed state update only
     * adds a warning and still returns true, so the caller commits the link.
     */
    protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean,
                                        EnvironmentBean envBean,
                                        ErrorMessages errorMessages, BulkRow row) throws BackendException {
        TaskDAO taskDao = new TaskDAO(logger);
        taskDao.setDAO(dao);
        // The list must hold at least one entry; only its first entry drives the messages and the
        // state update.
        EntitlementBean pBean = listPBean.get(0);
        try {
            taskDao.addProfile(listPBean, tBean, envBean, false, false);
        }
        catch (BackendException e) {
            logger.error(e);
            errorMessages.addMessage("Error adding SAP Authorization [" + pBean.getName()
                                     + "] of SAP System [" + pBean.getApplication_name() + "] to Activity [" +
                                     tBean.getName() + "].", row.getRowNumber());
            return false;
        }
        // A null state counts as not linked; an entitlement already LINKED is left untouched.
        if (pBean.getState() == null || !pBean.getState().equals(PermissionStatus.LINKED.getCode())) {
            EntitlementDAO daoE = new EntitlementDAO(logger);
            daoE.setDAO(dao);
            Entitlement ent = new Entitlement();
            ent.setId( pBean.getId());
            try {
               // The entity is reloaded by id through cmdHome, then changed and committed there.
               ent = (Entitlement) daoE.getCntSQL().cmdHome.checkID(ent, true);
               ent.setState(PermissionStatus.LINKED.getCode());
               daoE.getCntSQL().cmdHome.commit();
            }
            catch (Exception e) {
               // This exception is not logged; the message begins with "Warning" because the link
               // itself was added.
               errorMessages.addMessage(
                   "Warning. Permission Added: error updating Permission ["+pBean.getName()+"] "+ 
                   pBean.getCode() + " with Permission Status LINKED.",
                   row.getRowNumber());
            }
        }
        return true;
    }
}
