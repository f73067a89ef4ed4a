/*
 * Attaches permissions to domains, one spreadsheet row at a time, and creates the domain when none
 * with that name exists in the chosen environment. Each row is first checked for enough fields to
 * identify a permission and for a domain name. It is then handled on its own connection: the
 * permission is resolved and its type checked, the environment is resolved with a fallback to the
 * default one, and the domain is found or inserted. The permission is added to the domain before a
 * commit. Any failing step records a message with the row number and skips to the next row.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.AddPermission2DomainDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.backend.dao.DomainDAO;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.common.bean.DomainBean;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class AddPermission2DomainMicroEngine extends BulkLoadMicroEngine {


    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket)packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();

        String dbUser = (String)properties.get(JobKey.DBUSER.getValue());
        // Each row is processed on its own. Messages collect in the packet's ErrorMessages, which
        // is returned at the end.
        for(int i = 0; i < packet.getSize(); ++i) {
            BulkRow row = (BulkRow)packet.getElement(i);
            String entitlement = (String)row.get(AddPermission2DomainDispatcher.ENTITLEMENT);
            String pType = (String)row.get(AddPermission2DomainDispatcher.PERMISSION_TYPE);
            String entitlementCode = (String)row.get(AddPermission2DomainDispatcher.ENTITLEMENT_CODE);
            String app = (String)row.get(AddPermission2DomainDispatcher.APPLICATION);
            String domain = (String)row.get(AddPermission2DomainDispatcher.DOMAIN);
            String env = (String)row.get(AddPermission2DomainDispatcher.ENVIRONMENT);
            // When a permission code is given, name, application and type are not needed.
            // Otherwise all three must be present, checked in this order, so only the first
            // missing one is reported.
            if (entitlementCode == null || entitlementCode.equals("")) {
                if (entitlement == null || entitlement.equals("")) {
                    errorMessages.addMessage("Error. Entitlement name missing.", row.getRowNumber());
                    continue;
                } else if ((app == null || app.equals(""))) {
                    errorMessages.addMessage("Error. Application element missing.", row.getRowNumber());
                    continue;
                } else if ((pType == null || pType.equals(""))) {
                    errorMessages.addMessage("Error. Permission type element missing.", row.getRowNumber());
                    continue;
                }
            }
            // The domain is checked after the permission fields, so a row missing both reports
            // only the permission problem.
            if (domain != null && !domain.equals("")) {
                // There is one connection per row. The finally block rolls back whatever was not
                // committed, including after each continue.
                EntitlementDAO dao = new EntitlementDAO(this.logger);

                try {
                    dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                    EntitlementBean pBean = new EntitlementBean();
                    if (entitlementCode != null && !entitlementCode.equals("")) {
                        pBean.setCode(entitlementCode);
                    } else {
                        pBean.setType(EntitlementType.PERMISSION.getCode());
                        pBean.setName(entitlement);
                        pBean.setApplication_name(app);
                        pBean.setFunctionalityType_name(pType);
                    }
                    try {
                        pBean = (EntitlementBean)dao.checkAB(pBean, false);
                    } catch (BackendException e) {
                        errorMessages.addMessage("Error. Permission not unique.", row.getRowNumber());
                        continue;
                    }
                    if (pBean.getId() == null || pBean.getId() < 1) {
                        errorMessages.addMessage("Error. Permission [" + entitlement + "] " + entitlementCode + " on Application [" + app + "] not found.", row.getRowNumber());
                        continue;
                    }

                    // Rejects a code that matches an entitlement which is not a permission.
                    if (pBean.getType() != EntitlementType.PERMISSION.getCode()) {
                        errorMessages.addMessage("Error. Entitlement " + entitlementCode + " is not Permission.", row.getRowNumber());
                        continue;
                    }
                    BeanList<EntitlementBean> list = new BeanList<EntitlementBean>();
                    list.add(pBean);
                    EnvironmentDAO envDao = new EnvironmentDAO(logger);
                    envDao.setDAO(dao);
                    EnvironmentBean eBean = new EnvironmentBean();
                    if (env != null && !env.equals("")) {
                        eBean.setName(env);
                    } else {
                        eBean.setId(1L); //default environment
                    }
                    try {
                        eBean = (EnvironmentBean)dao.checkAB(eBean, false);
                    } catch (BackendException e) {
                        errorMessages.addMessage("Environment not unique.", row.getRowNumber());
                        continue;
                    }
                    // An environment name with no match falls back to id 1, and the row goes on
                    // with a warning rather than an error. The name is cleared so the second
                    // lookup uses the id alone.
                    if (eBean.getId() == null || eBean.getId() < 1L){
                        eBean.setName(null);
                        eBean.setId(1L); //default environment
                        try {
                            eBean = (EnvironmentBean)dao.checkAB(eBean, false);
                        } catch (BackendException e) {
                            errorMessages.addMessage("Error. Environment not unique." , row.getRowNumber());
                            continue;
                        }
                        errorMessages.addMessage("Warning. Environment [" + env + "] not found. Using default Environment.", row.getRowNumber());
                    }

                    DomainDAO dDao = new DomainDAO(logger);
                    dDao.setDAO(dao);
                    DomainBean dBean = new DomainBean();
                    dBean.setName(domain);
                    // The domain is looked up by name within the resolved environment's name, so
                    // the same domain name in another environment is a different domain.
                    dBean.setEnvironment_name(eBean.getName());
                    try {
                        dBean = (DomainBean)dDao.checkAB(dBean, false);
                    } catch (BackendException e) {
                        errorMessages.addMessage("Error. Domain [" + domain + "] not unique.", row.getRowNumber());
                        continue;
                    }
                    // When no domain is found, one is inserted and the returned bean is used for
                    // the link, so an unknown domain name creates a new domain instead of failing
                    // the row.
                    if (dBean.getId() == null || dBean.getId() < 1) {
                        try {
                            dBean = dDao.insertDomain(dBean, eBean);
                        } catch (Exception e) {
                            errorMessages.addMessage("Error inserting Domain [" + domain + "].", row.getRowNumber());
                            continue;
                        }
                    }

                    // If this add fails, the row skips the commit.
                    try {
                        dDao.addProfile(list, dBean, eBean);
                    } catch (Exception e) {
                        errorMessages.addMessage("Error adding Entitlement [" + entitlement + "] to Domain [" + domain + "].", row.getRowNumber());
                        continue;
                    }

                    // The commit is reached only when every lookup and the add have succeeded.
                    dao.commit();
                } catch (Exception e) {
                    this.logger.error(e);
                    errorMessages.addMessage(e.getMessage(), row.getRowNumber());
                } finally {
                    dao.rollback(true);
                }
            } else {
                // A row without a domain is rejected without opening a connection.
                errorMessages.addMessage("Error. Domain element missing.", row.getRowNumber());
                continue;
            }

        }

        return errorMessages;
    }

}
