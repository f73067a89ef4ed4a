/*
 * Replaces the inherited executeLastAction with a step that removes the listed entitlements from
 * the given activity in the given environment, using a TaskDAO built on the caller's DAO.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

public class RemoveEntitlementFromActivityMicroEngine extends AddEntitlement2ActivityMicroEngine {


    @Override
    protected boolean executeLastAction(DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean,ErrorMessages errorMessages, BulkRow row) throws BackendException {
        TaskDAO taskDao = new TaskDAO(logger);
        taskDao.setDAO(dao);
        // The first entitlement is used only to name the permission and its application in the
        // error message.
        EntitlementBean pBean = (EntitlementBean)listPBean.get(0);
        try {
            // Any exception from removeProfile becomes a recorded message and a false result
            // instead of propagating.
            taskDao.removeProfile(listPBean, tBean, envBean, false);
        }catch (Exception e) {
            errorMessages.addMessage("Error removing Permission [" + pBean.getName() + "] of Application [" + pBean.getApplication_name() + "] from Activity [" + tBean.getName() + "].", row.getRowNumber());
            return false;
        }
        return true;
    }
}
