/*
 * For each bulk row, finds an account by account configuration name and account code, deletes it
 * through an AccountDAO, and commits per row. Rows are rejected when the configuration name is
 * "ideas" in any case, or when the stored configuration has a non-blank attr1. Errors go to the
 * packet's ErrorMessages under the row number, and rollback runs in finally for every row that
 * passed the initial checks.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveUserAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveUserAccountAttributesMicroEngine extends BulkLoadMicroEngine {

 public RemoveUserAccountAttributesMicroEngine() {
 }

 @Override
 public ErrorMessages doWork(Properties home, Packet packet) throws Exception {

  BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
  ErrorMessages errorMessages = iuPacket.getErrorMessages();
  String dbUser = (String) home.get(JobKey.DBUSER.getValue());

  for (int i = 0; i < packet.getSize(); i++) {
   BulkRow row = (BulkRow) packet.getElement(i);

   String pwdcgf_name = (String) row.get(RemoveUserAccountAttributesDispatcher.ACCOUNT_CONFIGURATION_NAME);
   String account_code = (String) row.get(RemoveUserAccountAttributesDispatcher.ACCOUNT_ID);

   // Checks stop at the first failure: missing configuration name, the reserved name "ideas" with
   // case ignored, then missing account code.
   if (pwdcgf_name == null || pwdcgf_name.equals(""))
    errorMessages.addMessage("Account configuration name missing.", row.getRowNumber());
   else if (pwdcgf_name.equalsIgnoreCase("ideas"))
    errorMessages.addMessage("Cannot valorize account attributes for account configuration " + pwdcgf_name,
      row.getRowNumber());
   else if (account_code == null || account_code.equals(""))
    errorMessages.addMessage("Account code missing.", row.getRowNumber());
   else {
    // A DAO and connection are opened only for rows that passed the checks.
    AccountDAO dao = new AccountDAO(logger);

    try {
     dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

     PwdCfgBean pwdCfgBean = new PwdCfgBean();

     pwdCfgBean.setName(pwdcgf_name);

     try {
      // Any BackendException here is logged and reported as the configuration not being found.
      pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
     } catch (BackendException e) {
      logger.error(e);
      errorMessages.addMessage("Error. Account configuration [" + pwdcgf_name + "] not found.",
        row.getRowNumber());
      continue;
     }

     // A configuration whose attr1 holds non-blank text is refused with the same message as
     // "ideas".
     if (pwdCfgBean != null && pwdCfgBean.getAttr1() != null && pwdCfgBean.getAttr1().trim().length() > 0) {
      errorMessages.addMessage(
        "Cannot valorize account attributes for account configuration " + pwdCfgBean.getName(),
        row.getRowNumber());
      continue;
     }

     AccountBean accountBean = new AccountBean();
     // The account is looked up by code within the resolved configuration's id.
     accountBean.setPwdcfg_id(pwdCfgBean.getId());
     accountBean.setCode(account_code);

     try {
      accountBean = (AccountBean) dao.checkAB(accountBean, true);
     } catch (BackendException e) {
      logger.error(e);
      errorMessages.addMessage("Error. Account " + account_code + " associated to account configuration "
        + pwdcgf_name + " not found.", row.getRowNumber());
      continue;
     }

     try {
      // The whole account bean is deleted, not a single attribute.
      dao.deleteAccount(accountBean);
     } catch (BackendException e) {
      // Backend error code 322 gets a specific message about roles with an application tied to
      // another account. Every other code gets the generic message.
      if (e.getErrorCode() == 322) {
       logger.error(e);
       errorMessages
         .addMessage(
           "Cannot remove account "
             + account_code
             + " because for the roles involved in the removal there is at least one application associated to another account.",
           row.getRowNumber());
       continue;
      }

      logger.error(e);
      errorMessages.addMessage("Error removing account " + account_code
        + " associated to account configuration " + pwdcgf_name, row.getRowNumber());
      continue;
     }

     // Commit is reached only after a successful delete.
     dao.commit();

    } catch (Exception e) {
     logger.error(e);
     errorMessages.addMessage("Error removing user account attribute.", row.getRowNumber());
    } finally {
     // Also runs after commit and after each continue inside the try.
     dao.rollback(true);
    }
   }
  }

  return errorMessages;
 }

}
