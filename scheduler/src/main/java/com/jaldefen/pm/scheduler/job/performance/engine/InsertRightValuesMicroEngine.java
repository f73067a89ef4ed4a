/*
 * Sets a value for a named right, per spreadsheet row, on one user's permission within one account
 * and application. Each row's required columns are checked first. The row then gets its own
 * RightsDAO connection and resolves user, application, target, account configuration, account,
 * permission and right in that order, each lookup feeding ids or names into the next. A failure at
 * any step adds a message under the row number and moves on to the next row. A row that passes
 * every check is inserted and committed, and messages collect in the packet's ErrorMessages, which
 * is returned.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightValuesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.rights.RightsDAO;
import com.jaldefen.profilemanager.backend.hbean.Target;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.RightsLookupBean;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class InsertRightValuesMicroEngine extends BulkLoadMicroEngine {
    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        // The database user is read once and reused to open each row's connection.
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String masterUid = (String) row.get(InsertRightValuesDispatcher.MASTER_UID);
            String accountCode = (String) row.get(InsertRightValuesDispatcher.ACCOUNT_CODE);
            String application = (String) row.get(InsertRightValuesDispatcher.APPLICATION_NAME);
            String permissionCode = (String) row.get(InsertRightValuesDispatcher.PERMISSION_CODE);
            String permissionName = (String) row.get(InsertRightValuesDispatcher.PERMISSION_NAME);
            String permissionType = (String) row.get(InsertRightValuesDispatcher.PERMISSION_TYPE);
            String rightName = (String) row.get(InsertRightValuesDispatcher.RIGHT_NAME);
            String rightValue = (String) row.get(InsertRightValuesDispatcher.RIGHT_VALUE);
            // True means the permission is searched by code; it is cleared below when only a name
            // and type are given.
            boolean codeFlag = true;
            // Describes how the permission was identified, for use in every later permission error
            // message.
            String logString = "with code [" + permissionCode + "]";
            // Checks run in column order and each failing check skips the row, so a row with
            // several gaps reports only the first.
            if (isEmpty(masterUid)) {
                errorMessages.addMessage("Error. User master uid is missing.", row.getRowNumber());
                continue;
            }
            if (isEmpty(accountCode)) {
                errorMessages.addMessage("Error. User account code is missing.", row.getRowNumber());
                continue;
            }
            if (isEmpty(application)) {
                errorMessages.addMessage("Error. Application name is missing.", row.getRowNumber());
                continue;
            }
            // A permission code alone is enough; without it both name and type are needed. For
            // example, an empty code with name filled and type empty stops at the type message.
            if (isEmpty(permissionCode)) {
                codeFlag = false;
                if (isEmpty(permissionName)) {
                    errorMessages.addMessage("Error. Both permission code and permission name are missing. Fill one of them.", row.getRowNumber());
                    continue;
                }
                if (isEmpty(permissionType)) {
                    errorMessages.addMessage("Error. Both permission code and permission type are missing. Fill one of them.", row.getRowNumber());
                    continue;
                }
                logString = "with name [" + permissionName + "] and permission type [" + permissionType + "]";
            }
            if (isEmpty(rightName)) {
                errorMessages.addMessage("Error. Right name is missing.", row.getRowNumber());
                continue;
            }
            if (isEmpty(rightValue)) {
                errorMessages.addMessage("Error. Right value is missing.", row.getRowNumber());
                continue;
            }
            // A new DAO per row, so each row commits or is discarded on its own without affecting
            // rows already processed.
            RightsDAO dao = new RightsDAO(logger);
            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                UserBean userBean = new UserBean();
                userBean.setCode(masterUid);
                try {
                    // checkAB signals an ambiguous match with BackendException, reported as not
                    // unique; a null or non-positive id afterwards means no match.
                    userBean = (UserBean) dao.checkAB(userBean, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. User [" + masterUid + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (userBean.getId() == null || userBean.getId().longValue() < 1) {
                    errorMessages.addMessage("Error. User [" + masterUid + "] not found.", row.getRowNumber());
                    continue;
                }
                ApplicationBean appBean = new ApplicationBean();
                appBean.setName(application);
                try {
                    appBean = (ApplicationBean) dao.checkAB(appBean, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Application [" + application + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (appBean.getId() == null || appBean.getId().longValue() < 1) {
                    errorMessages.addMessage("Error. Application [" + application + "] not found.", row.getRowNumber());
                    continue;
                }
                Target target = new Target();
                // The target is taken from the ids and names the resolved application carries,
                // then checked through the connection's command home rather than checkAB.
                target.setId(appBean.getTarget_id());
                target.setName(appBean.getTarget_name());
                try {
                    target = (Target) dao.getCntSQL().cmdHome.checkID(target, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Target [" + appBean.getTarget_name() + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (target.getId() < 1) {
                    errorMessages.addMessage("Error. Target [" + appBean.getTarget_name() + "] not found.", row.getRowNumber());
                    continue;
                }
                PwdCfgBean pwdCfgBean = new PwdCfgBean();
                // The account configuration comes from the resolved target, so a user's account is
                // searched only under that target's configuration.
                pwdCfgBean.setName(target.getPwdcfg().getName());
                pwdCfgBean.setId(target.getPwdcfg().getId());
                try {
                    pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Account Configuration [" + pwdCfgBean.getName() + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (pwdCfgBean.getId() == null || pwdCfgBean.getId().longValue() < 1) {
                    errorMessages.addMessage("Error. Account Configuration [" + pwdCfgBean.getName() + "] not found.", row.getRowNumber());
                    continue;
                }
                AccountBean accountBean = new AccountBean();
                // The account must match the given code together with the resolved user and
                // account configuration ids.
                accountBean.setCode(accountCode);
                accountBean.setPerson_id(userBean.getId());
                accountBean.setPwdcfg_id(pwdCfgBean.getId());
                accountBean.setPwdcfg_name(pwdCfgBean.getName());
                try {
                    accountBean = (AccountBean) dao.checkAB(accountBean, false);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Account [" + accountBean.getCode() + "] not unique.", row.getRowNumber());
                    continue;
                }
                if (accountBean.getId() == null || accountBean.getId().longValue() < 1) {
                    errorMessages.addMessage("Error. Account [" + accountBean.getCode() + "] not found.", row.getRowNumber());
                    continue;
                }
                // The permission is searched by code or by name plus functionality type, always
                // limited to permission entitlements of the resolved application.
                EntitlementBean eBean = new EntitlementBean();
                if (codeFlag) {
                    eBean.setCode(permissionCode);
                } else {
                    eBean.setName(permissionName);
                    eBean.setFunctionalityType_name(permissionType);
                }
                eBean.setType(EntitlementType.PERMISSION.getCode());
                eBean.setApplication_id(appBean.getId());
                eBean.setApplication_name(appBean.getName());
                PersonJRDAO empDAO = new PersonJRDAO(logger);
                empDAO.setDAO(dao);
                BeanList<EntitlementBean> blList = new BeanList<>();
                try {
                    // Exactly one match is required: none means the permission is not linked to
                    // the account, more than one means it is not unique.
                    blList = empDAO.findEntitlement(eBean, appBean, accountBean, null, userBean, null, "1");
                    if (blList == null || blList.isEmpty()) {
                        errorMessages.addMessage("Error. Permission " + logString + " is not associated to Account [" + accountCode + "].", row.getRowNumber());
                        continue;
                    } else if (blList.size() > 1) {
                        errorMessages.addMessage("Error. Permission " + logString + "  not unique.", row.getRowNumber());
                        continue;
                    } else {
                        eBean = (EntitlementBean) blList.get(0);
                    }
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Permission " + logString + " not unique.", row.getRowNumber());
                    continue;
                }
                if (eBean.getId() == null || eBean.getId().longValue() < 1) {
                    errorMessages.addMessage("Error. Permission " + logString + " not found.", row.getRowNumber());
                    continue;
                }
                // The account id is set on the permission so it travels with it into the right
                // search and the insert below.
                eBean.setAccountId(accountBean.getId());
                ServiceAttributeBean right = new ServiceAttributeBean();
                right.setName(rightName);
                BeanList<ServiceAttributeBean> sabList = null;
                try {
                    // Only the first matching right is used; an empty result is turned into a
                    // BackendException so it shares the "not associated" message.
                    sabList = dao.findProfileRights(right, eBean, null);
                    if (sabList == null || sabList.isEmpty()) {
                        throw new BackendException();
                    }
                    right = (ServiceAttributeBean) sabList.get(0);
                } catch (BackendException e) {
                    errorMessages.addMessage("Error. Permission " + logString + " is not associated to Right [" + rightName + "] .", row.getRowNumber());
                    continue;
                }
                right.setValue(rightValue);
                // A right with lookup content accepts only values present in that lookup; a right
                // without content takes any non-empty value.
                if (right.getContent() != null && !right.getContent().isEmpty()) {
                    RightsLookupBean rlb = new RightsLookupBean();
                    rlb.setContent(right.getContent());
                    rlb.setValue(rightValue);
                    BeanList<RightsLookupBean> rlbList = dao.findServiceAttributeLookup(rlb, new Paging());
                    if (rlbList.isEmpty()) {
                        errorMessages.addMessage("Error. Right Value [" + rightValue + "] is not present in the Right Lookup [" + right.getContent() + "].", row.getRowNumber());
                        continue;
                    }
                }
                sabList = new BeanList<>();
                sabList.add(right);
                try {
                    // Stores the value against the right, permission, user and account resolved
                    // above.
                    dao.insertUserRightValue(right, eBean, userBean, accountBean);
                    if (sabList == null || sabList.isEmpty()) {
                        throw new BackendException();
                    }
                } catch (BackendException e) {
                    errorMessages.addMessage("Error adding Right Value [" + rightValue + "] to User [" + masterUid + "].", row.getRowNumber());
                    continue;
                }
                // Reached only when every check and the insert succeed; each earlier continue
                // leaves the work uncommitted.
                dao.commit();
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage("Error adding Right Value [" + rightValue + "] to User [" + masterUid + "].", row.getRowNumber());
            } finally {
                // Runs on every path, including after continue and after a successful commit, so
                // nothing from a failed row is left pending.
                dao.rollback(true);
            }
        }
        // The same ErrorMessages object held by the packet, now holding every row's messages.
        return errorMessages;
    }
}
