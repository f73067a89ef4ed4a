/*
 * Imports one spreadsheet row at a time into an account that belongs to an account configuration,
 * and sets per-configuration attribute values for that account. processRow first rejects rows that
 * lack the required cells, then opens a connection on a fresh AccountDAO. It looks up the
 * configuration, the optional user and any matching account, then decides between rename, insert
 * and update. It copies the row's fields, parsing the optional dates and counts leniently, and
 * saves the account. Any extra sheet column is then written as an attribute value. commit runs
 * only at the end of the success path, and every exit from the try, early returns included, passes
 * through rollback(true) in finally.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdManagementAttrValBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.utility.SimpleDateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class InsertUserAccountAttributes extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * Column header names. They are the keys of the row map and, through getTemplate, the set of
     * columns the dynamic-attribute loop in processRow skips.
     */
    private static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    private static String MASTER_UID = "MASTER_UID";

    private static String ACCOUNT_ID = "ACCOUNT_ID";

    private static String FIRST_NAME = "FIRST_NAME";
    
    private static String LAST_NAME = "LAST_NAME";
    
    private static String PASSWORD = "PASSWORD";

    private static String IS_DEFAULT = "IS_DEFAULT";
    private static String ACCOUNT_TYPE_NAME = "ACCOUNT_TYPE_NAME";
    private static String ACCOUNT_TYPE_DESCRIPTION = "ACCOUNT_TYPE_DESCRIPTION";

    private static String EMAIL = "EMAIL";
    private static String EXPIRATION_DATE = "EXPIRATION_DATE";
    private static String DISPLAY_NAME = "DISPLAY_NAME";
    private static String DN = "DN";
    private static String LAST_LOGIN = "LAST_LOGIN";
    private static String LAST_LOGIN_ERROR = "LAST_LOGIN_ERROR";
    private static String NUMBER_LOGIN_ERRORS = "NUMBER_LOGIN_ERRORS";
    private static String LAST_PASSWORD_CHANGE = "LAST_PASSWORD_CHANGE";

    /**
     * The error and output files share one name, so a run of this job writes both under the same
     * base name.
     */
    @Override
    protected String getErrorFileName() {
        return "INSERT_USER_ACCOUNT_ATTRIBUTES";
    }

    @Override
    protected String getOutputFileName() {
        return "INSERT_USER_ACCOUNT_ATTRIBUTES";
    }

    /**
     * Only sheet 1 has columns, and any other sheet number gets an empty list. Every name listed
     * here is also excluded from the dynamic-attribute loop, so adding a column here stops it from
     * being read as a configuration attribute.
     */
    @Override
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
            case 1:
                columnName.add(ACCOUNT_CONFIGURATION_NAME);
                columnName.add(MASTER_UID);
                columnName.add(ACCOUNT_ID);
                columnName.add(FIRST_NAME);
                columnName.add(LAST_NAME);
                columnName.add(PASSWORD);
                columnName.add(IS_DEFAULT);
                columnName.add(ACCOUNT_TYPE_NAME);
                columnName.add(ACCOUNT_TYPE_DESCRIPTION);
                columnName.add(EMAIL);
                columnName.add(EXPIRATION_DATE);
                columnName.add(DISPLAY_NAME);
                columnName.add(DN);
                columnName.add(LAST_LOGIN);
                columnName.add(LAST_LOGIN_ERROR);
                columnName.add(NUMBER_LOGIN_ERRORS);
                columnName.add(LAST_PASSWORD_CHANGE);
                break;
        }
        return columnName;
    }

    /**
     * Handles one row. Missing or rejected data is reported through errorWrite with the row
     * number, and the method returns so the next row is unaffected. Only BackendException from
     * calls that are not wrapped locally escapes to the caller. iterationNumber is not used.
     */
    @Override
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
            throws BackendException {

    	String pwdcgf_name = row.get(ACCOUNT_CONFIGURATION_NAME);
        String user_code = row.get(MASTER_UID);
        String account_code = row.get(ACCOUNT_ID);
        String account_name = row.get(FIRST_NAME);
        String account_surname = row.get(LAST_NAME);
        String account_pwd = row.get(PASSWORD);

        String email = row.get(EMAIL);
        String account_expiration = row.get(EXPIRATION_DATE);
        String display_name = row.get(DISPLAY_NAME);
        String dn = row.get(DN);
        String last_login = row.get(LAST_LOGIN);
        String last_wrong_login = row.get(LAST_LOGIN_ERROR);
        String number_login_error = row.get(NUMBER_LOGIN_ERRORS);
        String last_change_password = row.get(LAST_PASSWORD_CHANGE);

        // campi obbligatori pwdcfg_name , code
        if (pwdcgf_name == null || pwdcgf_name.equals("")) {
            // The configuration name is mandatory, because every later lookup is scoped by the
            // configuration's id.
            errorWrite("Account configuration name missing.", counterRow);
            return;
        }
        // A configuration named "ideas", matched case-insensitively, is refused before any
        // database work is done.
        if (pwdcgf_name.equalsIgnoreCase("ideas")) {
            errorWrite("Cannot valorize account attributes for account configuration " + pwdcgf_name, counterRow);
            return;
        }

        // The account code is required even when a user is given, because it becomes the account's
        // code and keys the uniqueness check for new or renamed accounts.
        if (account_code == null || account_code.equals("")) {
            errorWrite("Account code missing.", counterRow);
            return;
        }

        // A new DAO is created for each row, so connection and transaction state do not carry over
        // between rows.
        AccountDAO dao = new AccountDAO(logger);
        
        try {
            // reset connessione al database
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            PwdCfgBean pwdCfgBean = new PwdCfgBean();

            pwdCfgBean.setName(pwdcgf_name);
            try {
                // The lookup is by name with the flag true. A BackendException here is reported as
                // "not found", and the row stops.
                pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
            } catch (BackendException e) {
                logger.error(e);
                errorWrite("Error. Account configuration [" + pwdcgf_name + "] not found.", counterRow);
                return;
            }

            // A configuration whose attr1 is non-blank is refused for this job; a value of only
            // spaces counts as blank because of trim().
            if (pwdCfgBean != null && pwdCfgBean.getAttr1() != null && pwdCfgBean.getAttr1().trim().length() > 0) {
                errorWrite("Cannot valorize account attributes for account configuration " + pwdCfgBean.getName(), counterRow);
                return;
            }

            // MASTER_UID is optional. When it is blank, userBean stays null and the account is
            // matched by code alone.
            UserBean userBean = null;
            if (user_code != null && !user_code.equals("")) {
                userBean = new UserBean();
                userBean.setCode(user_code);
                try {
                    userBean = (UserBean) dao.checkAB(userBean, true);
                } catch (BackendException e) {
                    logger.error(e);
                    errorWrite("Error. User [" + user_code + "] not found.", counterRow);
                    return;
                }
            }

            AccountBean accountBean = new AccountBean();

            //il behavior è che prima di tutto controlla la corrispondenza password-user  se la calcola 
            //altrimenti mette password-account configuration e provvede a salvare l'account e l'user associato
            accountBean.setPwdcfg_id(pwdCfgBean.getId());
            // The matching key depends on the user. With a user, the account is searched by
            // configuration plus person id; without one, by configuration plus the sheet's code.
            if (userBean != null) {
                accountBean.setPerson_id(userBean.getId());
            } else {
                accountBean.setCode(account_code);
            }

            try {
                // With the flag false, a BackendException is reported as "not unique". Otherwise
                // the returned bean's id tells whether a match exists, where null or less than 1
                // means none.
                accountBean = (AccountBean) dao.checkAB(accountBean, false);
            } catch (BackendException e) {
                logger.error(e);
                errorWrite("Error. Account associated to account configuration " + pwdcgf_name + " , user " + user_code + " , code " + account_code + " not unique.", counterRow);
                return;
            }

            // An existing account matched by code alone, with no user, is not updated, so rows
            // without a user can only create accounts.
            if (accountBean.getId() != null && accountBean.getId() > 0 && userBean == null) {
                errorWrite("Error. Cannot update account associated to account configuration " + pwdcgf_name + " with no associated user.", counterRow);
                return;
            }

            // checkOnlyUpdate means an account was found through the user but the sheet's code
            // differs from the stored one, which makes this row a rename. For a stored code "a1",
            // the sheet value "A2" gives true, while "A1" gives false because equalsIgnoreCase
            // ignores case. check means no account was found and one will be added.
            boolean checkOnlyUpdate = (accountBean.getId() != null && accountBean.getId() > 0 && !account_code.equalsIgnoreCase(accountBean.getCode()));
            boolean check = accountBean.getId() == null || accountBean.getId() < 1;

            // In both cases a second lookup by configuration plus the sheet code runs. Its "not
            // unique" failure stops the row for either case, but only a rename is blocked when
            // another account already holds the code.
            if (checkOnlyUpdate || check) {

                AccountBean tmpAccountBean = new AccountBean();

                tmpAccountBean.setPwdcfg_id(pwdCfgBean.getId());
                tmpAccountBean.setCode(account_code);
                try {
                    tmpAccountBean = (AccountBean) dao.checkAB(tmpAccountBean, false);
                } catch (BackendException e) {
                    logger.error(e);
                    errorWrite("Error. Account associated to account configuration " + pwdcgf_name + " with code " + account_code + " not unique.", counterRow);
                    return;
                }
                if (checkOnlyUpdate) {
                    if ((tmpAccountBean.getId() != null && tmpAccountBean.getId() > 0)) {
                        errorWrite("Account associated to account configuration " + pwdcgf_name + " with code " + account_code + " already exists. Cannot update code for matched account " + accountBean.getCode() + ".", counterRow);
                        return;
                    }
                }
            }

            // The row's values overwrite the bean's fields as they are. A missing cell sets null
            // and an empty cell sets an empty string, so an update can blank these fields.
            accountBean.setCode(account_code);
            accountBean.setName(account_name);
            accountBean.setSurname(account_surname);
            accountBean.setPassword(account_pwd);

            accountBean.setEmail(email);
            // An empty expiration cell leaves the field untouched. A value the toolkit
            // SimpleDateFormat cannot parse writes a warning, but the row still continues and is
            // saved without that date.
            if (account_expiration != null && !account_expiration.equals("")) {
                Date date = null;
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(account_expiration);
                    accountBean.setExpire(date);
                } catch (ParseException e) {
                    errorWrite("Warning: account expiration date malformed, cannot insert " + account_expiration + ". ", counterRow);
                }
            }

            accountBean.setDisplayName(display_name);
            accountBean.setDn(dn);

            // Last login follows the same rule: it is skipped when empty and produces only a
            // warning when malformed.
            if (last_login != null && !last_login.equals("")) {
                Date date = null;
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(last_login);
                    accountBean.setLastlogin(date);
                } catch (ParseException e) {
                    errorWrite("Warning: last login date malformed, cannot insert " + last_login + ". ", counterRow);
                }
            }

            // Last wrong login follows the same skip-or-warn rule as the other dates.
            if (last_wrong_login != null && !last_wrong_login.equals("")) {
                Date date = null;
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(last_wrong_login);
                    accountBean.setLastWrongLogin(date);
                } catch (ParseException e) {
                    errorWrite("Warning: last wrong login date malformed, cannot insert " + last_wrong_login + ". ", counterRow);
                }
            }

            // The value is parsed with Long.parseLong, so "3" gives 3 while "3.0" or " 3" fails
            // with a warning and the field is left unset.
            if (number_login_error != null && !number_login_error.equals("")) {
                try {
                    accountBean.setNumberLoginError(Long.parseLong(number_login_error));
                } catch (NumberFormatException e) {
                    errorWrite("Warning: number login error malformed, cannot insert " + number_login_error + ". ", counterRow);
                }
            }

            // Last password change follows the same skip-or-warn rule as the other dates.
            if (last_change_password != null && !last_change_password.equals("")) {
                Date date = null;
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(last_change_password);
                    accountBean.setLastChangePwd(date);
                } catch (ParseException e) {
                    errorWrite("Warning: last change password date malformed, cannot insert " + last_change_password + ". ", counterRow);
                }
            }

            // An id greater than 0 means the matched account is updated; otherwise a new one is
            // added. The returned bean replaces the local one, and its id keys the attribute
            // values written below.
            if (accountBean.getId() != null && accountBean.getId() > 0) {
                // chiamata a up
                try {
                    accountBean = dao.updateAccount(accountBean);
                } catch (BackendException e) {
                    logger.error(e);
                    errorWrite("Error updating account " + account_code, counterRow);
                    return;
                }
            } else {
                // chiamata ad add
                try {
                    accountBean = dao.addAccount(accountBean, true);
                } catch (BackendException e) {
                    logger.error(e);
                    errorWrite("Error adding account " + account_code, counterRow);
                    return;
                }
            }

            // verifica se sono stati inseriti attributi dinamici.
            // in caso la risolozione dell'attributo avviene da key
            List<String> baseColumns = getTemplate(1);
            // The actual column names of sheet 1 come from the file. Every column outside the
            // template is taken as the name of an attribute key of this configuration.
            List<String> totColumns = xlsUtil.getColumnsName(1);
            for (String column : totColumns) {
                // Blank headers and template columns are skipped, so only extra columns reach the
                // key lookup.
                if (column == null || column.equals("") || baseColumns.contains(column)) continue;

                PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();
                pwdCfgAttrKeyBean.setName(column);
                pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());
                try {
                    // An unknown attribute name writes an error and moves on to the next column.
                    // The account and the other attributes are still committed.
                    pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(pwdCfgAttrKeyBean, true);
                } catch (BackendException e) {
                    logger.error(e);
                    errorWrite("Error. Account attribute " + column + " for account configuration " + pwdcgf_name + " not found.", counterRow);
                    continue;
                }
                // An empty cell skips the attribute, so an existing stored value is neither
                // cleared nor changed.
                if (row.get(column) != null && !row.get(column).equals("")) {
                    PwdManagementAttrValBean pwdManagementAttrValBean = new PwdManagementAttrValBean();
                    // The value is identified by the account id plus the key id. The lookup with
                    // the flag false returns the existing value, if there is one, so it is
                    // overwritten rather than duplicated.
                    pwdManagementAttrValBean.setPwdManagement_id(accountBean.getId());
                    pwdManagementAttrValBean.setPwdCfgAttrKey_id(pwdCfgAttrKeyBean.getId());
                    try {
                        pwdManagementAttrValBean = (PwdManagementAttrValBean) dao.checkAB(pwdManagementAttrValBean, false);
                    } catch (BackendException e) {
                        logger.error(e);
                        errorWrite("Error. Account attribute value associated to account attribute " + column + " and account code " + account_code + " not unique.", counterRow);
                        continue;
                    }
                    pwdManagementAttrValBean.setValue(row.get(column));
                    BeanList<PwdManagementAttrValBean> pwdManagementAttrValBeanList = new BeanList<PwdManagementAttrValBean>();
                    pwdManagementAttrValBeanList.add(pwdManagementAttrValBean);
                    // insertAttrValue gets a one-element list. Its BackendException is not caught
                    // here, so it skips commit and reaches the outer catch.
                    dao.insertAttrValue(pwdManagementAttrValBeanList, pwdCfgAttrKeyBean, accountBean);
                }
            }

            //
            // after have validated all data
            //
            dao.commit();
        } catch (BackendException e) {
            // The exception is rethrown so the caller sees the failure; the finally block still
            // runs.
            throw e;
        } finally {
            //
            // release/clean all	
            // even in exception case
            //
            dao.rollback(true);

        }
    }

    /**
     * One iteration is declared; processRow does not branch on the iteration number.
     */
    @Override
    protected int getTotalIterationNumber() {
        return 1;
    }
}
