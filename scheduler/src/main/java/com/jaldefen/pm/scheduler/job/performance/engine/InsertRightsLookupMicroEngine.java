/*
 * Adds entries to service attribute lookups, one per spreadsheet row, each with a lookup name,
 * value, technical value and optional description. A row missing name, value or technical value is
 * skipped with a warning. Other rows open their own RightsDAO connection and read the existing
 * entries for that name, warning about duplicates. The entry is then inserted and committed.
 * Failures are logged and recorded under the row number, and the packet's ErrorMessages is
 * returned.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightsLookupDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.rights.RightsDAO;
import com.jaldefen.profilemanager.common.bean.RightsLookupBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class InsertRightsLookupMicroEngine extends BulkLoadMicroEngine {
    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String name = (String) row.get(InsertRightsLookupDispatcher.NAME);
            String value = (String) row.get(InsertRightsLookupDispatcher.VALUE);
            String techValue = (String) row.get(InsertRightsLookupDispatcher.TECHNICAL_VALUE);
            // Description is never validated, so it may be empty or null in the stored entry.
            String description = (String) row.get(InsertRightsLookupDispatcher.DESCRIPTION);
            // The first missing required column is the only one reported, and the row is skipped.
            if (isEmpty(name)) {
                errorMessages.addMessage("Warning. Service Attribute Lookup Name missing.", row.getRowNumber());
                continue;
            }
            if (isEmpty(value)) {
                errorMessages.addMessage("Warning. Service Attribute Lookup Value missing.", row.getRowNumber());
                continue;
            }
            if (isEmpty(techValue)) {
                errorMessages.addMessage("Warning. Service Attribute Lookup Technical Value missing.", row.getRowNumber());
                continue;
            }
            // A DAO per row keeps each insert in its own commit and rollback.
            RightsDAO dao = new RightsDAO(logger);
            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
                BeanList<RightsLookupBean> bl2Find = null;
                try {
                    // Existing entries of the named lookup are fetched to compare against the new
                    // row.
                    bl2Find = dao.findServiceAttrLookup(name, null);
                } catch (BackendException e1) {
                    errorMessages.addMessage("Error finding Service Attribute Lookup with name " + name + ".", row.getRowNumber());
                    continue;
                }
                // Duplicates only warn and never stop the insert; a match on either the value or
                // the technical value counts, and each matching entry adds its own warning.
                for (RightsLookupBean rightsLookupBean : bl2Find) {
                    if ((rightsLookupBean.getValue() != null && rightsLookupBean.getValue().equals(value)) || (rightsLookupBean.getInternalValue() != null && rightsLookupBean.getInternalValue().equals(techValue))) {
                        errorMessages.addMessage("Warning. Service Attribute Lookup with same value or technical value already exists.", row.getRowNumber());
                    }
                }
                RightsLookupBean rlBean = new RightsLookupBean();
                // The lookup name is stored as content, the field the right value check uses to
                // find a right's allowed values.
                rlBean.setContent(name);
                rlBean.setValue(value);
                rlBean.setInternalValue(techValue);
                rlBean.setDescription(description);
                BeanList<RightsLookupBean> bl = new BeanList<>();
                bl.add(rlBean);
                // The single entry is wrapped in a list for the insert call.
                dao.insertServiceAttrLookup(bl);
                dao.commit();
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage("Error inserting Right Lookup.", row.getRowNumber());
            } finally {
                // Always runs, after a commit too, so an uncommitted row leaves no pending
                // changes.
                dao.rollback(true);
            }
        }
        return errorMessages;
    }
}
