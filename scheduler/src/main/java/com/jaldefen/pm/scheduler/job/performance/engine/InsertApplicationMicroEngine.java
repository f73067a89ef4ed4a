/*
 * Creates one application record per spreadsheet row of a bulk-load packet and records row-level
 * errors instead of stopping the packet. doWork reads each row's name, description, configuration,
 * sync flag and target, then opens an ApplicationDAO connection for that row. On that connection
 * it looks up or inserts the password configuration through insertConfig, then looks up or inserts
 * the target through checkAndInsertTarget, and finally inserts the application. Both helpers are
 * handed that DAO through setDAO, and the row ends with a single commit on it. Each rejected row
 * adds a message to the packet's ErrorMessages, which is returned.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertApplicationDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.application.TargetDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.TargetBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class InsertApplicationMicroEngine extends BulkLoadMicroEngine {

    public InsertApplicationMicroEngine() {
        super();
    }

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();

        // The job's database user becomes the user for every per-row connection opened below.
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);

            String name = (String) row.get(InsertApplicationDispatcher.NAME);
            String desc = (String) row.get(InsertApplicationDispatcher.DESCRIPTION);
            String conf = (String) row.get(InsertApplicationDispatcher.CONFIGURATION);
            String disable_sync = (String) row.get(InsertApplicationDispatcher.DISABLE_SYNC);
            String target = (String) row.get(InsertApplicationDispatcher.TARGET);

            // A row without a name is rejected before any connection is opened.
            if (isEmpty(name)) {
                errorMessages.addMessage("Application name missing.", row.getRowNumber());
                continue;
            }
            // An absent or blank sync flag becomes "FALSE", which later gives syncDisable 0.
            if (disable_sync == null || disable_sync.equals(""))
                disable_sync = "FALSE";

            // A new DAO and connection for each row keep one row's commit or rollback apart from
            // the others.
            ApplicationDAO dao = new ApplicationDAO(logger);

            try {
                dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

                ApplicationBean appBean = new ApplicationBean();
                appBean.setName(name);
                PwdCfgBean pwdCfgBean = null;

                // A BackendException from checkAB is reported as a duplicate name; otherwise the
                // returned bean carries the stored id when the name already exists.
                try {
                    appBean = (ApplicationBean) dao.checkAB(appBean, false);
                } catch (BackendException ex) {
                    errorMessages.addMessage("Application [" + name + "] not unique.", row.getRowNumber());
                    continue;
                }

                // An id above zero means the name is taken, so the row is refused rather than
                // updated.
                if (appBean.getId() != null && appBean.getId().longValue() > 0) {
                    errorMessages.addMessage("Error inserting application: " + name + ". Already exists.",
                            row.getRowNumber());
                    continue;
                }

                appBean.setDescription(desc);
                // New applications always start with SOD and scope visibility set to 0.
                appBean.setEnableSOD(Long.valueOf(0));
                appBean.setScopeVisibility(Long.valueOf(0));

                // With a configuration name, an existing configuration is reused and a missing one
                // is inserted; without one, the application falls back to configuration id 1 named
                // "Ideas".
                if (conf != null && !conf.equals("")) {
                    pwdCfgBean = new PwdCfgBean();
                    pwdCfgBean.setName(conf);

                    try {
                        pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, false);
                    } catch (BackendException ex) {
                        logger.error(ex);

                        errorMessages.addMessage("Error inserting application [" + name + "]. Configuration [" + conf
                                + "] not unique.", row.getRowNumber());
                        continue;
                    }

                    // A null or non-positive id means the lookup found no configuration with that
                    // name.
                    if (pwdCfgBean.getId() == null || pwdCfgBean.getId().longValue() < 1) {
                        try {
                            pwdCfgBean = insertConfig(pwdCfgBean, dao);
                        } catch (Exception e) {
                            logger.error(e);
                            errorMessages.addMessage("Error inserting configuration [" + conf + "].", row
                                    .getRowNumber());
                            continue;
                        }
                    }
                    appBean.setPwdcfg_id(pwdCfgBean.getId());
                    appBean.setPwdcfg_name(conf);
                } else {
                    appBean.setPwdcfg_id(Long.valueOf(1));
                    appBean.setPwdcfg_name("Ideas");
                }

                // The target defaults to id 1 named "Ideas". An explicit target name replaces it.
                // Without a target but with a configuration, the target is named after the
                // application and tied to that configuration. Example: name "CRM", no target,
                // configuration "Strict" gives a target "CRM" carrying Strict's id.
                TargetBean tB = new TargetBean();
                tB.setId(Long.valueOf(1));
                tB.setName("Ideas");
                if (target != null && !target.equals("")) {
                    tB = new TargetBean();
                    tB.setName(target);
                } else if (conf != null && !conf.equals("")) {
                    tB = new TargetBean();
                    tB.setValue(name);
                    tB.setName(name);
                    tB.setPwdcfg_id(pwdCfgBean.getId());
                }

                try {
                    // The configuration id passed here is either the looked-up or inserted one, or
                    // 1; it only takes effect if the target has to be inserted.
                    tB = checkAndInsertTarget(tB, appBean.getPwdcfg_id().longValue(), dao);
                } catch (Exception e) {
                    logger.error(e);
                    errorMessages.addMessage("Error inserting target [" + target + "].", row.getRowNumber());
                    continue;
                }
                appBean.setTarget_id(tB.getId());
                appBean.setTarget_name(tB.getName());

                // Only "TRUE" in any letter case disables sync: "true" gives 1, while "yes" or the
                // default "FALSE" gives 0.
                if (!disable_sync.equalsIgnoreCase("TRUE")) appBean.setSyncDisable(Long.valueOf(0));
                else appBean.setSyncDisable(Long.valueOf(1));

                try {
                    appBean = dao.insertApplication(appBean);
                } catch (Exception e) {
                    logger.error(e);
                    errorMessages
                            .addMessage("Error creating Application [" + name + "].", row.getRowNumber());
                    continue;
                }

                // Commit is reached only when every step succeeded; each continue above skips it.
                dao.commit();
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage("Error adding Application.", row.getRowNumber());
            } finally {
                // finally runs on every exit from the try, including continue. A row that stopped
                // after inserting a configuration or target therefore reaches rollback without
                // having committed those inserts.
                dao.rollback(true);
            }
        }
        return errorMessages;
    }

    /**
     * Sets the value to the name before the lookup so the target is searched by that name. When no
     * stored id comes back, the target is inserted with the given configuration id; an existing
     * target keeps its own configuration.
     */
    private TargetBean checkAndInsertTarget(TargetBean tB, long pwdcfg_id, DAO conn) throws Exception {
        tB.setValue(tB.getName());
        TargetDAO dao = new TargetDAO(logger);
        dao.setDAO(conn);
        tB = (TargetBean) dao.checkAB(tB, false);
        if (tB.getId() == null || tB.getId().longValue() < 1) {
            tB.setPwdcfg_id(pwdcfg_id);
            tB = dao.insert(tB);
        }
        return tB;
    }

    /**
     * Inserts the configuration on the caller's connection and returns the bean from insertPwdCfg,
     * whose id doWork then stores on the application.
     */
    private PwdCfgBean insertConfig(PwdCfgBean pwdCfgBean, DAO conn) throws Exception {
        PwdCfgDAO dao = new PwdCfgDAO(logger);
        dao.setDAO(conn);
        pwdCfgBean = dao.insertPwdCfg(pwdCfgBean);
        return pwdCfgBean;
    }

}
