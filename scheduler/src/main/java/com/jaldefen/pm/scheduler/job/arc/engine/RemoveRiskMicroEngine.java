/*
 * Deletes the risks listed in a packet of spreadsheet rows, one row at a time, and returns the
 * packet's ErrorMessages with a message for each row that could not be processed. Each row needs a
 * risk name. Its environment is found by name, or by working flag when the column is blank, and
 * the risk is found by name within that environment, deleted, and the change committed. Every row
 * opens its own connection on an EnvironmentDAO, which the RiskDAO reuses through setDAO.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RemoveRiskDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveRiskMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String riskName = null;
            String environment = null;
            riskName = (String) row.get(RemoveRiskDispatcher.RISK_NAME);
            environment = (String) row.get(RemoveRiskDispatcher.ENVIRONMENT);
            // A missing or empty risk name skips the row without opening a connection; the
            // environment column is optional.
            if (riskName != null && !riskName.equals("")){
                EnvironmentDAO envDao = null;
                try {
                    envDao = new EnvironmentDAO(logger);
                    envDao.setConnection(true, dbUser, "batch", "BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
                    EnvironmentBean envBean = new EnvironmentBean();
                    // With no environment name the lookup searches by working flag 1, and the
                    // error messages then print the blank column value.
                    if (environment != null && !environment.equals(""))
                        envBean.setName(environment);
                    else
                        envBean.setWorking(1L);
                    try {
                        envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
                    } catch (Exception e) {
                        errorMessages.addMessage("Environment [" + environment + "] not unique." , row.getRowNumber());
                        continue;
                    }
                    if (envBean.getId() == null || envBean.getId() < 1) {
                        errorMessages.addMessage("Environment [" + environment + "] not found." , row.getRowNumber());
                        continue;
                    }
                    RiskDAO riskDao = new RiskDAO(logger);
                    riskDao.setDAO(envDao);
                    RiskBean riskBean = new RiskBean();
                    riskBean.setName(riskName);
                    // The risk lookup uses both the name and the resolved environment's id.
                    riskBean.setEnvironment_id(envBean.getId());
                    try {
                        riskBean = (RiskBean) riskDao.checkAB(riskBean, false);
                    } catch (Exception e) {
                        errorMessages.addMessage("Risk [" + riskName + "] not unique." , row.getRowNumber());
                        continue;
                    }
                    if (riskBean.getId() == null || riskBean.getId() < 1) {
                        errorMessages.addMessage("Risk [" + riskName + "] with Environment "+ envBean.getName()+" not found." , row.getRowNumber());
                        continue;
                    }
                    try {
                        // deleteRisk is reached only for a risk whose id is 1 or more; if it
                        // fails, the failure is recorded and the row skips the commit.
                        riskDao.deleteRisk(riskBean, envBean);
                    } catch (Exception e) {
                        errorMessages.addMessage("Error removing Risk ["+riskName+"].",row.getRowNumber());
                        continue;
                    }
                    envDao.commit();
                }catch (Exception e) {
                    errorMessages.addMessage("Error removing Risk ["+riskName+"].",row.getRowNumber());
                }finally{
                    // Runs on every exit from the try, including each continue, so rollback(true)
                    // is called for every row that reached the DAO, and after the commit as well
                    // when the commit succeeded.
                    envDao.rollback(true);
                }

            } else {
                errorMessages.addMessage("Risk name field missing.", row.getRowNumber());
            }
        }
        return errorMessages;
    }
}
