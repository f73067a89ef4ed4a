/*
 * For each row of a bulk packet, checks the row's fields and looks up, in order, the user,
 * application, target, account configuration, account, permission and right through one RightsDAO.
 * It then confirms the user holds the given right value and removes it. Any failure adds a message
 * under the row's number and moves on to the next row, so one bad row never stops the packet. Each
 * row gets its own DAO and connection. Only a fully successful row is committed, and the finally
 * block calls rollback on every path, including each continue inside the try.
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
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

/**
 * Rimuove i valori agli utenti per i diritti
 *
 */
public class RemoveRightValuesMicroEngine extends BulkLoadMicroEngine {

 public RemoveRightValuesMicroEngine() {
 }

 @Override
 public ErrorMessages doWork(Properties home, Packet packet) throws Exception {
  // The packet must be a BulkLoadPacket: its own ErrorMessages collects every row's errors and is
  // the value returned at the end.
  BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
  ErrorMessages errorMessages = iuPacket.getErrorMessages();
  // The database user read once from the job properties opens every row's connection.
  String dbUser = (String) home.get(JobKey.DBUSER.getValue());

  for (int i = 0; i < packet.getSize(); i++) {
   BulkRow row = (BulkRow) packet.getElement(i);

   // Columns are read with the keys of InsertRightValuesDispatcher, so rows here have the same
   // layout as the insert load.
   String master_code = (String) row.get(InsertRightValuesDispatcher.MASTER_UID);
   String account_code = (String) row.get(InsertRightValuesDispatcher.ACCOUNT_CODE);
   String application_name = (String) row.get(InsertRightValuesDispatcher.APPLICATION_NAME);
   String ecode = (String) row.get(InsertRightValuesDispatcher.PERMISSION_CODE);
   String ename = (String) row.get(InsertRightValuesDispatcher.PERMISSION_NAME);
   String etype = (String) row.get(InsertRightValuesDispatcher.PERMISSION_TYPE);
   String right_name = (String) row.get(InsertRightValuesDispatcher.RIGHT_NAME);
   String right_value = (String) row.get(InsertRightValuesDispatcher.RIGHT_VALUE);

   // When no permission code is given, the permission is found by name plus type. Example: code
   // empty, name "X", type "T" gives estr "with name [X] and permission type [T]". estr is only
   // used in error messages.
   boolean useCode = true;
   String estr = "with code [" + ecode + "]";

   // Checks stop at the first missing field. Name and type are only checked when the code is
   // empty, and both are then required.
   if (isEmpty(master_code)) {
    errorMessages.addMessage("Error. User master uid is missing.", row.getRowNumber());
    continue;
   } else if (isEmpty(account_code)) {
    errorMessages.addMessage("Error. User account code is missing.", row.getRowNumber());
    continue;
   } else if (isEmpty(application_name)) {
    errorMessages.addMessage("Error. Application name is missing.", row.getRowNumber());
    continue;
   } else if (isEmpty(ecode)) {
    useCode = false;
    if (isEmpty(ename)) {
     errorMessages.addMessage("Error. Both permission code and permission name are missing. Fill one of them.",
       row.getRowNumber());
     continue;
    } else if (isEmpty(etype)) {
     errorMessages.addMessage(
       "Error. Both permission code and permission type are missing. Fill one of them.",
       row.getRowNumber());
     continue;
    } else {
     estr = "with name [" + ename + "] and permission type [" + etype + "]";
    }
   }

   // These branches do not use continue, but nothing follows the if chain in the loop, so the row
   // still ends here with no database access.
   if (isEmpty(right_name)) {

    errorMessages.addMessage("Error. Right name is missing.", row.getRowNumber());

   } else if (isEmpty(right_value)) {

    errorMessages.addMessage("Error. Right value is missing.", row.getRowNumber());

   } else {

    // A fresh DAO and connection per row keeps each row's commit or rollback separate from the
    // others.
    RightsDAO dao = new RightsDAO(logger);

    try {

     dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

     UserBean userBean = null;

     userBean = new UserBean();
     userBean.setCode(master_code);

     // Any BackendException from this lookup is reported as a non-unique user. A returned id that
     // is null or below 1 is reported as not found.
     try {
      userBean = (UserBean) dao.checkAB(userBean, false);
     } catch (BackendException e) {
      errorMessages.addMessage("Error. User [" + master_code + "] not unique.", row.getRowNumber());
      continue;
     }

     if (userBean.getId() == null || userBean.getId() < 1) {
      errorMessages.addMessage("Error. User [" + master_code + "] not found.", row.getRowNumber());
      continue;
     }

     ApplicationBean appBean = new ApplicationBean();
     appBean.setName(application_name);

     try {
      appBean = (ApplicationBean) dao.checkAB(appBean, false);
     } catch (BackendException e) {
      errorMessages.addMessage("Error. Application [" + application_name + "] not unique.",
        row.getRowNumber());
      continue;
     }

     if (appBean.getId() == null || appBean.getId() < 1) {
      errorMessages.addMessage("Error. Application [" + application_name + "] not found.",
        row.getRowNumber());
      continue;
     }

     // The target is taken from the application's stored target id and name and checked through
     // the DAO's cmdHome.
     Target target = new Target();
     target.setId(appBean.getTarget_id());
     target.setName(appBean.getTarget_name());

     try {
      target = (Target) dao.getCntSQL().cmdHome.checkID(target, false);
     } catch (BackendException e) {
      errorMessages.addMessage("Error. Target [" + appBean.getTarget_name() + "] not unique.",
        row.getRowNumber());
      continue;
     }

     if (target.getId() < 1) {
      errorMessages.addMessage("Error. Target [" + appBean.getTarget_name() + "] not found.",
        row.getRowNumber());
      continue;
     }

     // The account configuration comes from the target's pwdcfg, so the account searched below
     // must belong to the configuration of the application's target.
     PwdCfgBean pwdCfgBean = new PwdCfgBean();
     pwdCfgBean.setName(target.getPwdcfg().getName());
     pwdCfgBean.setId(target.getPwdcfg().getId());
     try {
      pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, false);
     } catch (BackendException e) {
      errorMessages.addMessage(
        "Error. Account Configuration [" + pwdCfgBean.getName() + "] not unique.", row.getRowNumber());
      continue;
     }

     if (pwdCfgBean.getId() == null || pwdCfgBean.getId() < 1) {
      errorMessages.addMessage("Error. Account Configuration [" + pwdCfgBean.getName() + "] not found.",
        row.getRowNumber());
      continue;
     }

     // The account is searched by code and also limited to this user and this account
     // configuration.
     AccountBean accountBean = new AccountBean();
     accountBean.setCode(account_code);
     accountBean.setPerson_id(userBean.getId());
     accountBean.setPwdcfg_id(pwdCfgBean.getId());
     accountBean.setPwdcfg_name(pwdCfgBean.getName());

     try {
      accountBean = (AccountBean) dao.checkAB(accountBean, false);
     } catch (BackendException e) {
      errorMessages.addMessage("Error. Account [" + accountBean.getCode() + "] not unique.",
        row.getRowNumber());
      continue;
     }

     if (accountBean.getId() == null || accountBean.getId() < 1) {
      errorMessages.addMessage("Error. Account [" + accountBean.getCode() + "] not found.",
        row.getRowNumber());
      continue;
     }

     // A code-only or a name-plus-type search, always of PERMISSION type and scoped to the
     // resolved application.
     EntitlementBean eBean = new EntitlementBean();
     if (useCode) {
      eBean.setCode(ecode);
     } else {
      eBean.setName(ename);
      eBean.setFunctionalityType_name(etype);
     }
     eBean.setType(EntitlementType.PERMISSION.getCode());
     eBean.setApplication_id(appBean.getId());
     eBean.setApplication_name(appBean.getName());

     // PersonJRDAO is given the same RightsDAO through setDAO, so its query runs over the row's
     // connection.
     PersonJRDAO empDAO = new PersonJRDAO(logger);
     empDAO.setDAO(dao);

     BeanList<EntitlementBean> blList = new BeanList<EntitlementBean>();
     try {
      // Exactly one entitlement must come back. An empty or null list means the permission is not
      // on this account; more than one is reported as not unique.
      blList = empDAO.findEntitlement(eBean, appBean, accountBean, null, userBean,
        null, "1");
      if (blList == null || blList.isEmpty()) {
       errorMessages.addMessage("Error. Permission " + estr + " is not associated to Account ["
         + account_code + "].", row.getRowNumber());
       continue;
      } else if (blList.size() > 1) {
       errorMessages.addMessage("Error. Permission " + estr + "  not unique.", row.getRowNumber());
       continue;
      } else {
       eBean = (EntitlementBean) blList.get(0);
      }
     } catch (BackendException e) {
      errorMessages.addMessage("Error. Permission " + estr + " not unique.", row.getRowNumber());
      continue;
     }

     if (eBean.getId() == null || eBean.getId() < 1) {
      errorMessages.addMessage("Error. Permission " + estr + " not found.", row.getRowNumber());
      continue;
     }

     // The account id on the entitlement goes into the right lookups and the removal that follow.
     eBean.setAccountId(accountBean.getId());

     ServiceAttributeBean right = new ServiceAttributeBean();
     right.setName(right_name);

     BeanList<ServiceAttributeBean> sabList = null;

     try {
      // The first right found defines the right. An empty result is turned into a
      // BackendException, so it gets the same "not associated" message as a query failure.
      sabList = dao.findProfileRights(right, eBean, null);
      if (sabList == null || sabList.isEmpty()) {
       throw new BackendException();
      } else {
       right = (ServiceAttributeBean) sabList.get(0);
      }
     } catch (BackendException e) {
      errorMessages.addMessage("Error. Permission " + estr + " is not associated to Right [" + right_name
        + "] .", row.getRowNumber());
      continue;
     }

     sabList = new BeanList<ServiceAttributeBean>();
     try {
      // Only the first entry of the user's current rights is checked. If that entry or its values
      // list is null, the check is skipped and removal goes ahead.
      sabList = dao.findPersonRights(right, eBean, userBean, new Paging());
      if (sabList == null || sabList.isEmpty()) {
       throw new BackendException();
      } else {
       if (sabList.get(0) != null && ((ServiceAttributeBean) sabList.get(0)).getValues() != null
         && !((ServiceAttributeBean) sabList.get(0)).getValues().contains(right_value)) {
        errorMessages.addMessage("Error. User  [" + master_code + " ] has no value [" + right_value
          + "] for Right [" + right_name + "] associated to Permission " + estr + ".",
          row.getRowNumber());
        continue;
       }
      }
     } catch (BackendException e) {
      errorMessages.addMessage(
        "Error removing Right Value [" + right_value + "] to User [" + master_code + "].",
        row.getRowNumber());
      continue;
     }

     // For a required right, removal is refused when the user has a single entry holding exactly
     // one value. Example: values ["A"] is rejected, while ["A","B"] goes on to removal.
     if (right.getRequired() != null && right.getRequired() == 1) {
      right.getValues().clear();
      if (sabList.size() == 1 && sabList.get(0) != null && ((ServiceAttributeBean) sabList.get(0)).getValues() != null
        && ((ServiceAttributeBean) sabList.get(0)).getValues().size() == 1) {
       errorMessages.addMessage("Error. Right [" + right_name + "] associated to Permission " + estr
         + " is marked as Required hence it is not possible to remove its last value.",
         row.getRowNumber());
       continue;
      }
     }

     // The right bean carries the single value to remove. Its values list was cleared above only
     // when the right is required.
     right.setValue(right_value);

     try {

      dao.removeUserRightValue(right, eBean, userBean, accountBean);
     } catch (BackendException e) {
      errorMessages.addMessage(
        "Error removing Right Value [" + right_value + "] to User [" + master_code + "].",
        row.getRowNumber());
      continue;
     }

     // Commit is reached only when every lookup and the removal succeeded.
     dao.commit();

    } catch (Exception e) {
     // Any other exception, for example from a null bean field, is logged and reported as a
     // generic removal error for the row.
     logger.error(e);
     errorMessages.addMessage(
       "Error removing Right Value [" + right_value + "] to User [" + master_code + "].",
       row.getRowNumber());
    } finally {
     // Also runs after commit and after every continue inside the try.
     dao.rollback(true);
    }

   }
  }

  // Holds messages from earlier rows of the packet as well as this one.
  return errorMessages;
 }
}
