/*
 * Removes one attribute key from an account configuration for each spreadsheet row. processRow
 * checks both cells, then opens a connection on a fresh PwdCfgDAO. It finds the configuration by
 * name and the key by name within that configuration, then passes the key to deleteAttrKeys. Each
 * lookup or delete failure writes an error and returns before commit; commit runs only after a
 * successful delete, and rollback(true) runs in finally on every path.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveAccountAttributes extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * The two column headers double as the keys used to read the row map.
     */
    private static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    private static String ACCOUNT_ATTRIBUTE_NAME = "ACCOUNT_ATTRIBUTE_NAME";

    @Override
    protected String getErrorFileName() {
        return "REMOVE_ACCOUNT_ATTRIBUTES";
    }

    @Override
    protected String getOutputFileName() {
        return "REMOVE_ACCOUNT_ATTRIBUTES";
    }

    /**
     * Only sheet 1 defines columns; any other sheet number gets an empty list.
     */
    @Override
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
            case 1:
                columnName.add(ACCOUNT_CONFIGURATION_NAME);
                columnName.add(ACCOUNT_ATTRIBUTE_NAME);
                break;
        }
        return columnName;
    }

    @Override
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
            throws BackendException {

        String pwdcgf_name = row.get(ACCOUNT_CONFIGURATION_NAME);
        String pwdcfg_attr_key = row.get(ACCOUNT_ATTRIBUTE_NAME);

        if (pwdcgf_name == null || pwdcgf_name.equals("")) {
            errorWrite("Account configuration name missing.", counterRow);
            return;
        }
        // A configuration named "ideas", matched case-insensitively, is refused before the
        // database is touched.
        if (pwdcgf_name.equalsIgnoreCase("ideas")) {
            errorWrite("Cannot remove account attributes for account configuration " + pwdcgf_name, counterRow);
            return;
        }
        if (pwdcfg_attr_key == null || pwdcfg_attr_key.equals("")) {
            errorWrite("Account attribute name missing.", counterRow);
            return;
        }

        PwdCfgDAO dao = new PwdCfgDAO(logger);
        try {
            //
            // reset connessione al database
            //
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            PwdCfgBean pwdCfgBean = new PwdCfgBean();
            pwdCfgBean.setName(pwdcgf_name);
            try {
                pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
            } catch (BackendException e) {
                logger.error(e);
                errorWrite("Error. Account configuration [" + pwdcgf_name + "] not found.", counterRow);
                return;
            }

            PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();

            pwdCfgAttrKeyBean.setName(pwdcfg_attr_key);
            // The key lookup is scoped by the configuration id, so a key with the same name under
            // another configuration is never matched.
            pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());
            try {
                pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(pwdCfgAttrKeyBean, true);
            } catch (BackendException e) {
                logger.error(e);
                errorWrite("Error. Account attribute " + pwdcfg_attr_key + " for account configuration " + pwdcgf_name + " not found.", counterRow);
                return;
            }

            // deleteAttrKeys takes a list, so the single key is wrapped in a one-element BeanList
            // together with its configuration.
            BeanList<PwdCfgAttrKeyBean> bl = new BeanList<PwdCfgAttrKeyBean>();
            bl.add(pwdCfgAttrKeyBean);

            try {
                dao.deleteAttrKeys(bl, pwdCfgBean);
            } catch (BackendException e) {
                logger.error(e);
                errorWrite("Error removing account attribute " + pwdcfg_attr_key + " for account configuration " + pwdcgf_name, counterRow);
                return;
            }

            //
            // commit of all include DAO level
            //
            dao.commit();
        } catch (BackendException e) {
            // The exception is rethrown to the caller after finally has run.
            throw e;
        } finally {
            //
            // release/clean all	
            // even in exception case
            //
            dao.rollback(true);
        }
    }

    @Override
    protected int getTotalIterationNumber() {
        return 1;
    }
}
