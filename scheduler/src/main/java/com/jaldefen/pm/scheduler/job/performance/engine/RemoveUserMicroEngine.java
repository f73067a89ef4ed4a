/*
 * Deletes users listed in a bulk packet, one row at a time. Code, name and surname are all
 * required. The user is looked up by all three through a PersonDAO, deleted, and committed.
 * Failures add messages under the row number, and the finally block calls rollback for every row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveUserDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PersonDAO;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

/**
 * Rimuove gli utenti
 *
 */
public class RemoveUserMicroEngine extends BulkLoadMicroEngine {

 @Override
 public ErrorMessages doWork(Properties home, Packet packet) throws Exception {
  BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
  ErrorMessages errorMessages = iuPacket.getErrorMessages();
  String dbUser = (String) home.get(JobKey.DBUSER.getValue());

  for (int i = 0; i < packet.getSize(); i++) {
   BulkRow row = (BulkRow) packet.getElement(i);

   String code = (String) row.get(RemoveUserDispatcher.CODE);
   String name = (String) row.get(RemoveUserDispatcher.NAME);
   String surname = (String) row.get(RemoveUserDispatcher.SURNAME);

   // The DAO is created before the checks, so rollback in finally also runs for rows rejected
   // before setConnection.
   PersonDAO dao = new PersonDAO(logger);

   try {
    // Checks stop at the first missing field, in the order code, name, surname.
    if (isEmpty(code)) {
     errorMessages.addMessage("User code missing.", row.getRowNumber());
     continue;
    }

    if (isEmpty(name)) {
     errorMessages.addMessage("User name missing.", row.getRowNumber());
     continue;
    }

    if (isEmpty(surname)) {
     errorMessages.addMessage("User surname missing.", row.getRowNumber());
     continue;
    }

    dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

    // All three values go into the lookup bean passed to checkAB.
    UserBean userBean = new UserBean();

    userBean.setCode(code);
    userBean.setName(name);
    userBean.setSurname(surname);

    try {
     // Any BackendException from the lookup is reported as a non-unique user code.
     userBean = (UserBean) dao.checkAB(userBean, false);
    } catch (BackendException e) {
     errorMessages.addMessage("User code not unique.", row.getRowNumber());
     continue;
    }

    // A null id or one below 1 means no matching user.
    if (userBean.getId() == null || userBean.getId() < 1) {
     errorMessages.addMessage("User [" + code + "] not found.", row.getRowNumber());
     continue;
    }

    try {
     // The second argument "1" is passed as is to the DAO delete.
     dao.delete(userBean, "1");
    } catch (BackendException e) {
     errorMessages.addMessage("Error removing User [" + code + "].", row.getRowNumber());
     continue;
    }

    // Commit only after the delete succeeds. Every continue above leaves the row uncommitted.
    dao.commit();

   } catch (Exception e) {
    // Unexpected exceptions are logged and reported per row, so the loop moves on to the next
    // user.
    logger.error(e);
    errorMessages.addMessage("Error removing User.", row.getRowNumber());
   } finally {
    dao.rollback(true);
   }
  }

  return errorMessages;
 }

}
