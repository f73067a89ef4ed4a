/*
 * Inserts or updates users from bulk spreadsheet rows, one row at a time. doWork first reads the
 * default password policy once per packet, then checks that code, name and surname are present and
 * hands each valid row to attemptInsert, trying it up to three times. attemptInsert resolves the
 * OrgUnit and user type, fills a UserBean, and gathers the non-template columns as extended info.
 * It then updates the user if one already exists, or inserts it into the OrgUnit. Two instance
 * fields carry state between methods: the default password, and the message saying which step
 * failed in the most recent attempt.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertUserDispatcher;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertUserPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.profilemanager.backend.dao.PersonDAO;
import com.jaldefen.profilemanager.backend.hbean.Pwdcfg;
import com.jaldefen.profilemanager.backend.hbean.Pwdcfgcnt;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.UserExtInfoBean;
import com.jaldefen.profilemanager.common.bean.UserTypeBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.utility.SimpleDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class InsertUserMicroEngine extends BulkLoadMicroEngine {

    /**
     * Describes the step that failed in the current row's latest attempt; attemptInsert sets it
     * just before rethrowing, and doWork reports it once the third attempt has failed.
     */
    private String exceptionErrorString;

    /**
     * Default password given to newly inserted users; it stays null unless checkPwdDefaultPolicy
     * finds a non-blank PWD_DEFAULT while PWD_CHECK_BUILD is "1".
     */
    private String pwd = null;

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        InsertUserPacket iuPacket = (InsertUserPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        List<String> headerColumns = iuPacket.getHeaderColumns();
        XLSTemplate xlsTemplate = iuPacket.getXlsTemplate();
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        // Runs once per packet, before any row, so every insert in the packet uses the same
        // password value.
        this.checkPwdDefaultPolicy(errorMessages, dbUser);

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);
            String code = (String) row.get(InsertUserDispatcher.CODE);
            String name = (String) row.get(InsertUserDispatcher.NAME);
            String surname = (String) row.get(InsertUserDispatcher.SURNAME);

            // The mandatory fields are checked before any database work, and each row reports only
            // the first one missing; for example, a row with no code and no name gets just "User
            // code missing.".
            if (this.isEmpty(code)) {
                errorMessages.addMessage("User code missing.", row.getRowNumber());
                continue;
            }

            if (this.isEmpty(name)) {
                errorMessages.addMessage("User name missing.", row.getRowNumber());
                continue;
            }

            if (this.isEmpty(surname)) {
                errorMessages.addMessage("User surname missing.", row.getRowNumber());
                continue;
            }

            // Cleared once per row, before the first attempt, so a message from a previous row
            // never leaks into this one; it is not cleared between retries.
            this.exceptionErrorString = null;

            // Each attempt opens its own DAO and transaction, so a retry starts from a clean
            // connection. Only the third failure is logged and reported. Messages an attempt adds
            // before failing stay in errorMessages, so a row that fails three times can carry the
            // same warning three times.
            try {
                this.attemptInsert(row, errorMessages, headerColumns, xlsTemplate, dbUser);
            } catch (Exception e) {
                try {
                    this.attemptInsert(row, errorMessages, headerColumns, xlsTemplate, dbUser);
                } catch (Exception e1) {
                    try {
                        this.attemptInsert(row, errorMessages, headerColumns, xlsTemplate, dbUser);
                    } catch (Exception ex) {
                        logger.error(ex);
                        errorMessages.addMessage(this.exceptionErrorString, row.getRowNumber());
                    }
                }
            }
        }
        return errorMessages;
    }

    /**
     * Reads the password policy rows of configuration id 1 and leaves the result in pwd. On any
     * exception it adds one general message, with no row number, and users are created with
     * whatever pwd already holds.
     */
    private void checkPwdDefaultPolicy(ErrorMessages errorMessages, String dbUser) {

        PersonDAO dao = new PersonDAO(this.logger);
        try {
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
            Pwdcfg pwdcfg = new Pwdcfg(1L);
            Pwdcfgcnt pwdcfgcnt = new Pwdcfgcnt();
            pwdcfgcnt.setPwdcfg(pwdcfg);
            pwdcfgcnt.setName("PWD_CHECK_BUILD");
            pwdcfgcnt = (Pwdcfgcnt) dao.getCntSQL().cmdHome.checkID(pwdcfgcnt, true);
            // PWD_DEFAULT is looked up only when PWD_CHECK_BUILD equals "1"; any other value
            // leaves pwd untouched.
            if (pwdcfgcnt.getValue().equals("1")) {
                pwdcfgcnt = new Pwdcfgcnt();
                pwdcfgcnt.setPwdcfg(pwdcfg);
                pwdcfgcnt.setName("PWD_DEFAULT");
                pwdcfgcnt = (Pwdcfgcnt) dao.getCntSQL().cmdHome.checkID(pwdcfgcnt, true);
                if (!pwdcfgcnt.getValue().trim().equals("") && pwdcfgcnt.getValue() != null) {
                    this.pwd = pwdcfgcnt.getValue();
                }
            }
        } catch (Exception e) {
            errorMessages.addMessage("A default password could not be found. The users will be created without password.");
            this.logger.error(e.toString());
            return;
        } finally {
            // The finally block runs on every path, including the early return; nothing was
            // written here, so the rollback only ends the read-only session.
            dao.rollback(true);
        }
    }

    /**
     * Fills and saves one user from the row, then commits. Before rethrowing, each failing step
     * records its own text in exceptionErrorString; any failure without one gets the general
     * "Error processing User" text at the end.
     */
    private void attemptInsert(BulkRow row, ErrorMessages errorMessages, List<String> headerColumns, XLSTemplate xlsTemplate, String dbUser) throws Exception {
        String code = (String) row.get(InsertUserDispatcher.CODE);
        String name = (String) row.get(InsertUserDispatcher.NAME);
        String surname = (String) row.get(InsertUserDispatcher.SURNAME);
        String group = (String) row.get(InsertUserDispatcher.OU);
        String sex = (String) row.get(InsertUserDispatcher.SEX);
        String user_type = (String) row.get(InsertUserDispatcher.USER_TYPE);
        String email = (String) row.get(InsertUserDispatcher.EMAIL);
        String phone_number = (String) row.get(InsertUserDispatcher.PHONE_NUMBER);
        String dn = (String) row.get(InsertUserDispatcher.DN);
        String fiscal_code = (String) row.get(InsertUserDispatcher.FISCAL_CODE);
        String date_of_birth = (String) row.get(InsertUserDispatcher.DATE_OF_BIRTH);
        String place_of_birth = (String) row.get(InsertUserDispatcher.PLACE_OF_BIRTH);
        String address = (String) row.get(InsertUserDispatcher.ADDRESS);
        String city = (String) row.get(InsertUserDispatcher.CITY);
        String state = (String) row.get(InsertUserDispatcher.STATE);
        String country = (String) row.get(InsertUserDispatcher.COUNTRY);
        String postal_code = (String) row.get(InsertUserDispatcher.POSTAL_CODE);

        PersonDAO dao = new PersonDAO(this.logger);
        try {
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            /* Retrieve group object */
            boolean orgUnitExists = false;
            GroupBean groupBean = null;

            // When no group is given, groupBean stays null. The OrgUnit checks below are then
            // skipped, and a new user is rejected later with the "mandatory to specify OrgUnit"
            // message.
            if (!this.isEmpty(group)) {
                groupBean = new GroupBean();
                groupBean.setHierarchy_id(1L);
                groupBean.setCode(group);
                try {
                    groupBean = (GroupBean) dao.checkAB(groupBean, false);
                } catch (Exception e) {
                    this.exceptionErrorString = "OrgUnit code not unique.";
                    throw e;
                }
            }

            if (groupBean != null) {
                // A positive id is taken to mean the OrgUnit lookup matched. Otherwise a message
                // is added but the row goes on, and the insert branch later refuses a new user
                // because orgUnitExists is still false.
                if ((groupBean.getId() != null) && (groupBean.getId() >= 1)) {
                    orgUnitExists = true;
                } else {
                    errorMessages.addMessage("OrgUnit [" + group + "] not found.", row.getRowNumber());
                }
            }

            UserBean userBean = new UserBean();
            try {
                userBean.setCode(code);
                // The looked-up bean replaces the empty one, so an existing user's id is carried
                // forward, and that id decides between update and insert further down.
                userBean = (UserBean) dao.checkAB(userBean, false);
                userBean.setName(name);
                userBean.setSurname(surname);

                // Only "0" or "1" is stored as sex; any other value is dropped without a message.
                if (!this.isEmpty(sex) && (sex.equals("0") || sex.equals("1"))) {
                    userBean.setSex(sex);
                }
            } catch (Exception e) {
                this.exceptionErrorString = "User code not unique.";
                throw e;
            }

            if (!this.isEmpty(user_type)) {
                UserTypeBean uTypeBean = new UserTypeBean();
                uTypeBean.setName(user_type);
                try {
                    uTypeBean = (UserTypeBean) dao.checkAB(uTypeBean, false);
                } catch (Exception e) {
                    this.exceptionErrorString = "Cannot insert User type, field is not unique.";
                    throw e;
                }

                if (uTypeBean != null) {
                    // An existing user type is reused by id. An unknown one is inserted and
                    // committed at once, so it stays even if the user save later fails and is
                    // rolled back. A retry then finds it instead of inserting it again.
                    if ((uTypeBean.getId() != null) && (uTypeBean.getId() >= 1l)) {
                        userBean.setPersontype_id(uTypeBean.getId());
                        userBean.setPersontype_name(uTypeBean.getName());
                    } else {
                        try {
                            uTypeBean = dao.insertUserType(uTypeBean);
                            userBean.setPersontype_id(uTypeBean.getId());
                            userBean.setPersontype_name(uTypeBean.getName());
                            dao.commit();
                        } catch (Exception e) {
                            this.exceptionErrorString = "Cannot insert User type, error while inserting " + user_type + ".";
                            throw e;
                        }
                    }
                }
            }

            if (!this.isEmpty(email)) {
                userBean.setEmail(email);
            }
            if (!this.isEmpty(phone_number)) {
                userBean.setPhoneNumber(phone_number);
            }
            if (!this.isEmpty(dn)) {
                userBean.setDn(dn);
            }
            if (!this.isEmpty(fiscal_code)) {
                userBean.setCodfisc(fiscal_code);
            }
            // An unparseable date adds a warning and leaves the date unset, but the user is still
            // saved.
            if (!this.isEmpty(date_of_birth)) {
                Date date = null;
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(date_of_birth);
                    userBean.setDateOfBirth(date);
                } catch (ParseException e) {
                    errorMessages.addMessage("Warning: date of birth malformed, cannot insert " + date_of_birth + ". ", row.getRowNumber());
                }
            }
            if (!this.isEmpty(place_of_birth)) {
                userBean.setPlaceOfBirth(place_of_birth);
            }
            if (!this.isEmpty(address)) {
                userBean.setAddress(address);
            }
            if (!this.isEmpty(city)) {
                userBean.setLocality(city);
            }
            if (!this.isEmpty(state)) {
                userBean.setNation(state);
            }
            if (!this.isEmpty(country)) {
                userBean.setCountry(country);
            }
            if (!this.isEmpty(postal_code)) {
                userBean.setZipcode(postal_code);
            }

            BeanList<UserExtInfoBean> userExtInfoBeanList = new BeanList<UserExtInfoBean>();
            XLSTemplate.Sheet sheet = xlsTemplate.get(0);

            // A header column becomes extended info only if it is non-empty, not among the first
            // template sheet's base columns, and has a non-empty value in this row. For example,
            // headers [CODE, NAME, DEPT] with base columns [CODE, NAME] and DEPT filled give one
            // UserExtInfoBean named DEPT.
            List<String> baseColumns = sheet.getAll();
            headerColumns.stream()
                    .filter(column -> !this.isEmpty(column) && !baseColumns.contains(column) && !this.isEmpty((String) row.get(column)))
                    .forEach(column -> {
                        UserExtInfoBean userExtInfoBean = new UserExtInfoBean();
                        userExtInfoBean.setName(column);
                        userExtInfoBean.setValue((String) row.get(column));
                        userExtInfoBeanList.add(userExtInfoBean);
                    });


            // A positive id means the user already exists, so it is updated; the OrgUnit of an
            // existing user is never changed here.
            if ((userBean.getId() != null) && (userBean.getId() > 0l)) {

                // A warning is added if the row names a group that differs from the user's current
                // OrgUnit, or if the user has no OrgUnit; the update still runs.
                if ((group != null) && !group.equals("") && (groupBean != null)) {
                    if (!this.isEmpty(userBean.getOrganizationalunit_code())) {
                        if (!userBean.getOrganizationalunit_code().equals(group)) {
                            errorMessages.addMessage("Warning. Cannot update OrgUnit for User [" + code + "].", row.getRowNumber());
                        }
                    } else {
                        errorMessages.addMessage("Warning. Cannot update OrgUnit for User [" + code + "].", row.getRowNumber());
                    }
                }

                try {
                    dao.update(userBean, userExtInfoBeanList);
                } catch (Exception e) {
                    this.exceptionErrorString = "Error updating User [" + code + "] information.";
                    throw e;
                }
            } else {
                try {
                    // A new user is inserted only when the OrgUnit resolved to an id of at least
                    // 1, and it gets the default password, which may be null. Otherwise a message
                    // explains whether the OrgUnit was missing from the row or not found.
                    if (orgUnitExists) {
                        userBean.setPassword(this.pwd);
                        dao.insertInGroup(userBean, userExtInfoBeanList, groupBean, "1");
                    } else {
                        if ((group != null) && !group.equals("")) {
                            errorMessages.addMessage("Error. Cannot insert User [" + code + "] into OrgUnit [" + group + "] because this OrgUnit does not exists.", row.getRowNumber());
                        } else {
                            errorMessages.addMessage("Error. Cannot insert User [" + code + "] mandatory to specify OrgUnit.", row.getRowNumber());
                        }
                        new Exception();
                    }
                } catch (Exception e) {
                    this.logger.error(e);
                    this.exceptionErrorString = "Error inserting User [" + code + "].";
                    throw e;
                }
            }
            dao.commit();
        } catch (Exception e) {
            // This keeps the more specific text set by an inner step, including one left by an
            // earlier attempt of the same row.
            if (this.exceptionErrorString == null) {
                this.exceptionErrorString = "Error processing User [" + code + "].";
            }
            throw e;
        } finally {
            // The rollback runs after every attempt. It undoes any uncommitted work of a failed
            // attempt; after a successful commit there is nothing left to undo.
            dao.rollback(true);
        }

    }
}
