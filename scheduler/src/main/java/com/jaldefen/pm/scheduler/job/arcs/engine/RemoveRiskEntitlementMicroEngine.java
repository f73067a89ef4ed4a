/*
 * Deletes permission-type risk entitlements named by spreadsheet rows, one row at a time. Each row
 * needs a name and a system. The system is resolved by name, and the entitlement is looked up by
 * name, system, type and functionality type. When found, it is deleted and committed on a fresh
 * EntitlementDAO connection. Problems become per-row messages in the packet's ErrorMessages, and
 * processing moves on to the next row.
 */
package com.jaldefen.pm.scheduler.job.arcs.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.RemoveRiskEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

import java.util.Properties;

public class RemoveRiskEntitlementMicroEngine
        extends BulkLoadMicroEngine {

    /**
     * Each continue inside the try still runs the finally block, so rollback(true) follows every
     * row that reached the connection step, including rows that committed.
     */
    public ErrorMessages doWork(Properties properties, Packet packet)
            throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());


        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);

            String name = (String) row.get(RemoveRiskEntitlementDispatcher.NAME);
            String application = (String) row.get(RemoveRiskEntitlementDispatcher.SAP_SYSTEM);

            if (name == null || name.equals("")) {
                errorMessages.addMessage("SAP Authorization Name missing.", row.getRowNumber());
                continue;
            }

            if (application == null || application.equals("")) {
                errorMessages.addMessage("Sap System missing.", row.getRowNumber());
                continue;
            }
            EntitlementDAO dao = new EntitlementDAO(logger);
            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");


                ApplicationBean appBean = new ApplicationBean();
                appBean.setName(application);
                try {
                    appBean = (ApplicationBean) dao.checkAB(appBean, false);
                } catch (BackendException be) {
                    errorMessages.addMessage("Sap System [" + application + "] not unique.", row.getRowNumber());
                    continue;
                }
                // A null or non-positive id means no such system exists.
                if (appBean.getId() == null || (appBean.getId().longValue() < 1)) {
                    errorMessages.addMessage(
                            "Sap System [" + application + "] not found. SAP Authorization [" + name + "] needs an existing Sap System.",
                            row.getRowNumber()
                    );
                    appBean = null;
                    continue;
                }

                EntitlementBean eBean = new EntitlementBean();
                eBean.setType(EntitlementType.PERMISSION.getCode());
                eBean.setName(name);
                eBean.setApplication_id(appBean.getId());
                eBean.setFunctionalityType_name("RISK_ENTITLEMENT");

                try {
                    eBean = (EntitlementBean) dao.checkAB(eBean, false);
                } catch (Exception e) {
                    errorMessages.addMessage("SAP Authorization [" + name + "] not unique.", row.getRowNumber());
                    continue;
                }

                // An entitlement that does not exist is skipped without a message, so removing an
                // absent entitlement is not treated as an error.
                if (eBean.getId() == null || eBean.getId().longValue() <= 0) {
                    continue;
                }
                try {
                    dao.deleteEntitlement(eBean);
                } catch (Exception e) {
                    errorMessages.addMessage("Error removing SAP Authorization [" + name + "].", row.getRowNumber());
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


}
