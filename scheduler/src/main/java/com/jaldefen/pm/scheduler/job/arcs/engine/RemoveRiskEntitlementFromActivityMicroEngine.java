/*
 * Extends AddRiskEntitlement2ActivityMicroEngine with an executeLastAction that takes the listed
 * entitlements off a task for an environment.
 */
package com.jaldefen.pm.scheduler.job.arcs.engine;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

public class RemoveRiskEntitlementFromActivityMicroEngine
        extends AddRiskEntitlement2ActivityMicroEngine {

    /**
     * Runs TaskDAO.removeProfile on the caller's DAO connection and returns true only when that
     * call does not throw. A failure adds one row message and returns false without propagating.
     */
    protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, ErrorMessages errorMessages, BulkRow row)
            throws BackendException {
        boolean inserted = false;
        TaskDAO taskDao = new TaskDAO(logger);
        taskDao.setDAO(dao);

        // Only this first entitlement's name and system appear in the error message.
        EntitlementBean pBean = (EntitlementBean) listPBean.get(0);

        try {

            taskDao.removeProfile(listPBean, tBean, envBean, false);
            inserted = true;

        } catch (Exception e) {
            errorMessages.addMessage(
                    "Error removing SAP Authorization [" + pBean.getName() + "] of SAP System [" + pBean.getApplication_name() + "] from Activity [" + tBean.getName() + "].",
                    row.getRowNumber()
            );

        }

        return inserted;
    }


}
