/*
 * Processes a packet of spreadsheet rows that each link a remediation to a risk, and records each
 * row's problems in the packet's ErrorMessages, which it returns at the end. For each row with a
 * remediation name, code and risk name, it opens a connection on a RemediationDAO and finds the
 * remediation by name and code, inserting it if no match comes back. It then resolves the
 * environment, finds the risk in that environment and attaches the remediation to the risk. The
 * environment and risk DAOs are handed the previous DAO through setDAO instead of opening their
 * own connection, and only remDao is committed and rolled back.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RemediationRiskDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.RemediationDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RemediationBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemediationRiskMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        // The database user comes from the job properties and is used for every row's connection;
        // the other connection arguments are fixed.
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String remediation = null;
            String description = null;
            String extDescr = null;
            String code = null;
            String riskName = null;
            String environment = null;
            remediation = (String) row.get(RemediationRiskDispatcher.REMEDIATION);
            code = (String) row.get(RemediationRiskDispatcher.CODE);
            description = (String) row.get(RemediationRiskDispatcher.DESCRIPTION);
            extDescr = (String) row.get(RemediationRiskDispatcher.EXT_DESCR);
            riskName = (String) row.get(RemediationRiskDispatcher.RISK_NAME);
            environment = (String) row.get(RemediationRiskDispatcher.ENVIRONMENT);
            // Remediation name, code and risk name are required and checked in that order, so only
            // the first missing one is reported and no connection is opened; description, extended
            // description and environment are optional.
            if (remediation != null && !remediation.equals(""))
                if (code != null && !code.equals(""))
                    if (riskName != null && !riskName.equals("")) {
                        // A new DAO and connection are created for every row.
                        RemediationDAO remDao = new RemediationDAO(logger);
                        try {
                            remDao.setConnection(true, dbUser, "batch", "BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
                            RemediationBean remediationBean = new RemediationBean();
                            remediationBean.setName(remediation);
                            remediationBean.setCode(code);
                            try {
                                // The code treats an exception from checkAB as a uniqueness
                                // problem and an id that is null or below 1 as no match, which
                                // leads to an insert.
                                remediationBean = (RemediationBean) remDao.checkAB(remediationBean, false);
                            } catch (Exception e) {
                                errorMessages.addMessage("Remediation [" + remediation + "] " + code  + " not unique." , row.getRowNumber());
                                continue;
                            }
                            // Descriptions are only set on the insert path; a remediation that
                            // already exists is used as found, without updating its descriptions.
                            if (remediationBean.getId() == null || remediationBean.getId() < 1) {
                                remediationBean.setDescription(description);
                                remediationBean.setDescription1(extDescr);
                                try {
                                    remediationBean = remDao.insertRemediation(remediationBean);
                                } catch (Exception e) {
                                    // insert failed: look the remediation up again and retry the insert once
                                    remediationBean = new RemediationBean();
                                    remediationBean.setName(remediation);
                                    remediationBean.setCode(code);
                                    try {
                                        remediationBean = (RemediationBean) remDao.checkAB(remediationBean, false);
                                    } catch (Exception e1) {
                                        errorMessages.addMessage("Remediation [" + remediation + "] " + code  + " not unique." , row.getRowNumber());
                                        continue;
                                    }
                                    // If the second lookup now returns an id of 1 or more, the row
                                    // continues with that remediation and does not insert; only a
                                    // second failed insert drops the row.
                                    if (remediationBean.getId() == null || remediationBean.getId() < 1) {
                                        remediationBean.setDescription(description);
                                        remediationBean.setDescription1(extDescr);
                                        try {
                                            remediationBean = remDao.insertRemediation(remediationBean);
                                        } catch (Exception e1) {
                                            errorMessages.addMessage("Error inserting Remediation [" + remediation + "] " + code, row.getRowNumber());
                                            continue;
                                        }
                                    }
                                }
                            }
                            EnvironmentDAO envDao = null;
                            envDao = new EnvironmentDAO(logger);
                            // envDao reuses remDao through setDAO and never calls setConnection
                            // itself.
                            envDao.setDAO(remDao);
                            EnvironmentBean envBean = new EnvironmentBean();
                            // A blank environment column makes the lookup search by working flag 1
                            // instead of by name; the environment messages below then print the
                            // blank column value.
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
                            riskDao.setDAO (envDao);
                            RiskBean riskBean = new RiskBean();
                            riskBean.setName(riskName);
                            riskBean.setEnvironment_id(envBean.getId());
                            // Unlike the other lookups, this checkAB has no catch of its own, so
                            // its exception reaches the outer catch, which logs it and records the
                            // exception's message for the row.
                            riskBean = (RiskBean) riskDao.checkAB(riskBean, false);
                            if (riskBean.getId() == null || riskBean.getId() < 1) {
                                errorMessages.addMessage("Risk [" + riskName + "] not found." , row.getRowNumber());
                                continue;
                            }
                            // addRemediation takes a list, here holding only this row's
                            // remediation, together with the risk and environment.
                            BeanList<RemediationBean> blRem = new BeanList<RemediationBean >();
                            blRem.add(remediationBean);
                            try {
                                riskDao.addRemediation(blRem, riskBean, envBean);
                            } catch (Exception e) {
                                errorMessages.addMessage("Error adding Remediation ["+remediation+"] to Risk ["+ riskName +"]" , row.getRowNumber());
                                continue;
                            }
                            // Commit is reached only when every step above succeeded; each
                            // continue leaves the try before it.
                            remDao.commit();
                        } catch (Exception e) {
                            logger.error(e);
                            errorMessages.addMessage(e.getMessage(), row.getRowNumber());
                        } finally {
                            // The finally block runs on every exit from the try, including each
                            // continue and after a successful commit, so rollback(true) is called
                            // for every row that got past validation.
                            remDao.rollback(true);
                        }
                    } else {
                        errorMessages.addMessage("Risk name missing." , row.getRowNumber());
                    }
                else {
                    errorMessages.addMessage("Remediation code missing." , row.getRowNumber());
                }
            else {
                errorMessages.addMessage("Remediation name missing." , row.getRowNumber());
            }
        }
        return errorMessages;
    }

}
