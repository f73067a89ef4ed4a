/*
 * Deletes named attribute keys from account configurations, one spreadsheet row at a time. Each
 * row is validated, and the configuration named "ideas" is refused in any letter case. The
 * configuration is then looked up by name, the attribute by name within that configuration's id,
 * and the attribute is deleted in the row's own DAO transaction. Any failure adds a message for
 * that row and moves on, so one bad row never stops the packet.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveAccountAttributesMicroEngine extends BulkLoadMicroEngine {

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String pwdcgf_name = (String) row.get(RemoveAccountAttributesDispatcher.ACCOUNT_CONFIGURATION_NAME);
            String pwdcfg_attr_key = (String) row.get(RemoveAccountAttributesDispatcher.ACCOUNT_ATTRIBUTE_NAME);

            if (this.isEmpty(pwdcgf_name)) {
                errorMessages.addMessage("Account configuration name missing.", row.getRowNumber());
                continue;
            }
            // The comparison ignores case, so "IDEAS" or "Ideas" is refused as well.
            if (pwdcgf_name.equalsIgnoreCase("ideas")) {
                errorMessages.addMessage("Cannot remove account attributes for account configuration " + pwdcgf_name, row.getRowNumber());
                continue;
            }
            if (this.isEmpty(pwdcfg_attr_key)) {
                errorMessages.addMessage("Account attribute name missing.", row.getRowNumber());
                continue;
            }

            // Each row gets a new DAO and its own transaction, so a failure on one row cannot undo
            // another row's deletion.
            PwdCfgDAO dao = new PwdCfgDAO(this.logger);
            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

                /* Get account configuration */
                PwdCfgBean pwdCfgBean = new PwdCfgBean();
                pwdCfgBean.setName(pwdcgf_name);

                try {
                    // A BackendException from this lookup is reported as "not found". The continue
                    // inside the try still runs the finally rollback before the next row.
                    pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
                } catch (BackendException e) {
                    this.logger.error(e);
                    errorMessages.addMessage("Error. Account configuration [" + pwdcgf_name + "] not found.", row.getRowNumber());
                    continue;
                }

                /* Retrieve account attribute */
                PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();
                pwdCfgAttrKeyBean.setName(pwdcfg_attr_key);
                // The attribute is matched by name and by the configuration's id, so the same
                // attribute name under another configuration is not touched.
                pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());

                try {
                    pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(pwdCfgAttrKeyBean, true);
                } catch (BackendException e) {
                    this.logger.error(e);
                    errorMessages.addMessage("Error. Account attribute " + pwdcfg_attr_key + " for account configuration " + pwdcgf_name + " not found.", row.getRowNumber());
                    continue;
                }

                /* Remove account attribute */
                BeanList<PwdCfgAttrKeyBean> bl = new BeanList<PwdCfgAttrKeyBean>();
                bl.add(pwdCfgAttrKeyBean);

                try {
                    // deleteAttrKeys accepts a list and the configuration; each row passes a
                    // single key.
                    dao.deleteAttrKeys(bl, pwdCfgBean);
                } catch (BackendException e) {
                    this.logger.error(e);
                    errorMessages.addMessage("Error removing account attribute " + pwdcfg_attr_key + " for account configuration " + pwdcgf_name, row.getRowNumber());
                    continue;
                }

                // Reached only when all three steps succeed; every earlier continue skips the
                // commit, and the finally rollback discards the partial work.
                dao.commit();
            } catch (Exception e) {
                this.logger.error(e);
                errorMessages.addMessage("Error removing account attribute.", row.getRowNumber());
            } finally {
                dao.rollback(true);
            }
        }
        return errorMessages;
    }
}
