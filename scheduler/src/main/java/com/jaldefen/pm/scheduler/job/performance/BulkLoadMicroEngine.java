/*
 * Runs one packet of spreadsheet rows through a subclass's doWork and writes any resulting error
 * messages back against the job.
 */
package com.jaldefen.pm.scheduler.job.performance;

import com.jaldefen.job.client.AEngineJob;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

import java.util.Properties;

/**
 * Bulk load
 *
 */
public abstract class BulkLoadMicroEngine extends AEngineJob {

    /**
     * Method to call to start the micro-engine
     *
     * @param properties Properties
     * @param packet     Packet
     * @return false
     */
    public boolean execute(Properties properties, Packet packet) {
        ErrorMessages errorMessages = null;
        try {
            // doWork supplies the messages for this packet; a null or empty result means there is
            // nothing to flush.
            errorMessages = doWork(properties, packet);
        } catch (Exception e) {
            this.logger.error(e);
            e.printStackTrace();
            // If doWork throws, every row in the packet gets an "Element not processed." message
            // at its own row number, so a 500-row packet yields 500 messages.
            errorMessages = new ErrorMessages();
            for (int i = 0; i < packet.getSize(); i++) {
                // Elements are cast to BulkRow, which is what the dispatcher puts into packets.
                BulkRow row = (BulkRow) packet.getElement(i);
                errorMessages.addMessage("Element not processed.", row.getRowNumber());
            }
        }
        try {
            if (errorMessages != null && errorMessages.size() > 0) {
                // The job id, DB user and application name come from the engine properties and
                // tell flush where to record the messages; a flush failure is only logged.
                Long jobId = (Long) properties.get(JobKey.ID.getValue());
                String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
                String application = (String) properties.get(JobKey.APPLICATION_NAME.getValue());
                errorMessages.flush(jobId, dbUser, application);
            }
        } catch (BackendException e) {
            this.logger.error(e);
        }
        // Returns false on every path, whether doWork succeeded or not.
        return false;
    }

    /**
     * Method to do work
     *
     * @param properties Properties
     * @param packet     Packet
     * @return ErrorMessages
     * @throws Exception Exception
     */
    public abstract ErrorMessages doWork(Properties properties, Packet packet) throws Exception;
}
