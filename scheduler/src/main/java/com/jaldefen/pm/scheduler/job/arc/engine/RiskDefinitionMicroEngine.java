/*
 * Loads risk definitions from a packet of spreadsheet rows: for each row it finds or creates a
 * risk in the row's environment, then attaches the activity named by the row's activity code to
 * it. Problems are added per row to the packet's ErrorMessages, which is returned at the end, and
 * the loop moves on to the next row. Each row gets its own connection on an EnvironmentDAO. The
 * RiskDAO reuses that connection through setDAO and also serves the risk type and activity
 * lookups. addTask2Risk runs once the risk exists and before the row's single commit.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RiskDefinitionDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.rpd.common.bean.RiskTypeBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RiskDefinitionMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String riskName = null;
            String description = null;
            String type = null;
            String level = null;
            String environment = null;
            String activityCode = null;
            boolean hierarchy = false;
            riskName = (String) row.get(RiskDefinitionDispatcher.RISK_NAME);
            description = (String) row.get(RiskDefinitionDispatcher.DESCRIPTION);
            type = (String) row.get(RiskDefinitionDispatcher.TYPE);
            level = (String) row.get(RiskDefinitionDispatcher.LEVEL);
            environment = (String) row.get(RiskDefinitionDispatcher.ENVIRONMENT);
            activityCode = (String) row.get(RiskDefinitionDispatcher.ACTIVITY_CODE);
            // Activity code, risk name and type are required and checked in that order, so only
            // the first missing one is reported; description, level, environment and hierarchy are
            // optional.
            if (activityCode != null && !activityCode.equals(""))
                if (riskName != null && !riskName.equals(""))
                    if (type != null && !type.equals("")) {
                        // A blank level defaults to LOW, which the mapping below turns into 0.
                        if (level == null || level.equals(""))
                            level="LOW";
                        String tmpHier = (String) row.get(RiskDefinitionDispatcher.HIERARCHY );
                        // Hierarchy is true only for the exact text YES; yes, Y or any other value
                        // gives false.
                        hierarchy = tmpHier != null && !tmpHier.equals("") && tmpHier.equals("YES");

                        EnvironmentDAO envDao = null;
                        try{
                            envDao = new EnvironmentDAO(logger);
                            envDao.setConnection(true, dbUser, "batch", "BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
                             EnvironmentBean envBean = new EnvironmentBean();
                            // A blank environment column selects the environment whose working
                            // flag is 1 instead of matching a name.
                            if (environment != null && !environment.equals(""))
                                envBean.setName(environment);
                            else
                                envBean.setWorking(1L);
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
                            RiskDAO riskDao = new RiskDAO(logger);
                            riskDao.setDAO(envDao);
                            RiskBean riskBean = new RiskBean();
                            riskBean.setName(riskName);
                            // The risk is looked up by name together with the resolved environment
                            // id.
                            riskBean.setEnvironment_id(envBean.getId());
                            try {
                                riskBean = (RiskBean)riskDao.checkAB(riskBean, false);
                            } catch (Exception e) {
                                errorMessages.addMessage("Risk [" + riskName + "] not unique.", row.getRowNumber());
                                continue;
                            }
                            // For a new risk, the type column picks the risk type id. SOD and
                            // RISK, ignoring case, map straight to 1 and 2 without a lookup. Any
                            // other text must be found as a risk type by name in the resolved
                            // environment, or the row is skipped with a message.
                            if (riskBean.getId() == null || riskBean.getId() < 1) {
                                //Il rischio non esiste ancora e quindi devo inserirlo!
                                if (type.equalsIgnoreCase("SOD"))
                                    riskBean.setRiskType_id(1L);
                                else
                                if (type.equalsIgnoreCase("RISK"))
                                    riskBean.setRiskType_id(2L);
                                else{
                                    //Cerco il type della riga
                                    RiskTypeBean riskTypeBean = new RiskTypeBean();
                                    riskTypeBean.setName(type);
                                    riskTypeBean.setEnvironment_id(envBean.getId());
                                    try {
                                        riskTypeBean =  (RiskTypeBean)riskDao.checkAB(riskTypeBean,false);
                                    } catch (Exception e) {
                                        errorMessages.addMessage("Risk Type ["+type+"] not unique. Risk ["+riskName+"] not inserted.",  row.getRowNumber());
                                        continue;
                                    }
                                    if (riskTypeBean.getId() == null || riskTypeBean.getId() <= 0) {
                                           errorMessages.addMessage("Risk Type ["+type+"] not found. Risk ["+riskName+"] not inserted.", row.getRowNumber());
                                         continue;
                                    }
                                    riskBean.setRiskType_id(riskTypeBean.getId());
                                }
                                // This receives the raw environment column, which is blank when
                                // the environment was chosen by the working flag.
                                riskBean.setRiskType_environment(environment);
                                // Level maps case-insensitively: HIGH gives 2, MEDIUM gives 1, and
                                // everything else, including LOW and unknown text such as
                                // CRITICAL, gives 0; for example Medium gives 1.
                                riskBean.setRiskLevel(((level.equalsIgnoreCase("HIGH")) ? 2L : ((level.equalsIgnoreCase("MEDIUM")) ? 1L : 0L)));
                                riskBean.setDescription(description);
                                try {
                                    // The bean returned by insertRisk replaces the local one and
                                    // is what addTask2Risk links the activity to.
                                    riskBean = riskDao.insertRisk(riskBean, envBean);
                                } catch (Exception e) {
                                    errorMessages.addMessage("Error inserting Risk["+riskName+"].", row.getRowNumber());
                                    continue;
                                }
                            }
                            // Runs for new and existing risks alike; an existing risk keeps its
                            // type, level and description. addTask2Risk catches the exceptions of
                            // its lookup and link calls and only records messages, so the commit
                            // below still runs even when the activity is not attached.
                            addTask2Risk(errorMessages, row, activityCode, riskBean, envBean, hierarchy, riskDao);

                            envDao.commit();
                        } catch (Exception e) {
                            logger.error(e);
                            errorMessages.addMessage(e.getMessage() , row.getRowNumber());
                        } finally {
                            // Called on every exit from the try, including each continue and after
                            // a successful commit.
                            envDao.rollback(true);
                        }
                    } else {
                        errorMessages.addMessage("Risk Type field missing.",row.getRowNumber());
                    }
                else {
                    errorMessages.addMessage("Risk name field missing.",row.getRowNumber());
                }
            else {
                errorMessages.addMessage("Activity Code field missing.",row.getRowNumber());
            }
        }
        return errorMessages;
    }

    /**
     * Links one activity to the risk. The activity is matched by code and environment id through
     * riskDao, then passed to addTask in a one-element list with the hierarchy flag. Each failure
     * adds a message beginning Risk inserted, aggregation skipped, whether or not the risk was new
     * on this row.
     */
    private void addTask2Risk(ErrorMessages errorMessages, BulkRow row, String activityCode, RiskBean riskBean, EnvironmentBean envBean, boolean hierarchy, RiskDAO riskDao) {
        TaskBean activity = new TaskBean();
        activity.setCode(activityCode);
        activity.setEnvironment_id(envBean.getId());
        try {
            activity = (TaskBean) riskDao.checkAB(activity,false);
        } catch (Exception e1) {
            errorMessages.addMessage("Risk inserted, aggregation skipped: Activity [" + activityCode + "] not unique.", row.getRowNumber());
            return;
        }
        // Only an id of 1 or more counts as found; a null or lower id gives the not-found message.
        if (activity.getId() != null && activity.getId() >= 1) {
            BeanList<TaskBean> bl= new BeanList<TaskBean>();
            bl.add(activity);
            try {
                riskDao.addTask(bl, riskBean, hierarchy, envBean);
            } catch (Exception e) {
                errorMessages.addMessage("Risk inserted, aggregation skipped: error adding Activity ["+activityCode+"] to Risk [" + riskBean.getName() + "].", row.getRowNumber());
            }
        }else
            errorMessages.addMessage("Risk inserted, aggregation skipped: Activity [" + activityCode + "] not found.", row.getRowNumber());
    }
}
