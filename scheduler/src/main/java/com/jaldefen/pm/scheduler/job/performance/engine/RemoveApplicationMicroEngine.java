/*
 * Deletes the applications named in bulk-load rows and returns the packet's error messages, with
 * one entry for each row that could not be removed. Each row is handled on its own. A row with a
 * name gets a fresh ApplicationDAO connection, a lookup of the application by name, and a delete.
 * The change is committed only if the delete succeeds. Every outcome other than success adds a
 * message tagged with the row number and moves on to the next row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveApplicationDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveApplicationMicroEngine extends BulkLoadMicroEngine {

	@Override
	public ErrorMessages doWork(Properties logProperties, Packet packetFM) throws Exception {
		BulkLoadPacket iuPacket = (BulkLoadPacket) packetFM;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();

		// The database user for every per-row connection comes from the job's log properties,
		// under the DBUSER key.
		String dbUser = (String) logProperties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packetFM.getSize(); i++) {
			BulkRow row = (BulkRow) packetFM.getElement(i);

			String name 			= (String)row.get(RemoveApplicationDispatcher.NAME);

			// A row without a name is reported and never touches the database.
			if (isEmpty(name)) {
				errorMessages.addMessage("Application name missing.",row.getRowNumber());
			}
			else {
				ApplicationDAO dao = new ApplicationDAO(logger);
				try {
					dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
					
					ApplicationBean appBean = new ApplicationBean();
					appBean.setName(name);
					try {
						// checkAB is called with false here, and any BackendException it raises is
						// reported as a non-unique name.
						appBean = (ApplicationBean) dao.checkAB(appBean, false);
					} catch (BackendException e1) {
						errorMessages.addMessage("Application [" + name + "] not unique.",row.getRowNumber());
						continue;
					}
					// A lookup that returns no id, or an id below 1, counts as a missing
					// application.
					if (appBean.getId() == null || appBean.getId().longValue() < 1) {
						errorMessages.addMessage("Application [" + name + "] not found.",row.getRowNumber());
						continue;
					}

					try {
						dao.deleteApplication(appBean);
					} catch (Exception e) {
						errorMessages.addMessage("Error removing Application [" + name + "].",row.getRowNumber());
						continue;
					}

					// Commit is reached only when the lookup and the delete both succeeded.
					dao.commit();

				} catch (Exception e) {
					logger.error(e);
					errorMessages.addMessage("Error removing Application.",row.getRowNumber());
				} finally {
					// The finally block also runs on each continue above, so a row that fails
					// after connecting has its uncommitted work rolled back.
					dao.rollback(true);
				}
			}

		}

		return errorMessages;
	}

}
