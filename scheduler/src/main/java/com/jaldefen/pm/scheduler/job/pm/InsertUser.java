/*
 * Imports users from sheet 1, creating a new user or updating the one with the same code. Each row
 * needs a code, a name and a surname. The org unit and user type are resolved by lookup: an
 * unknown user type is created on the fly, while an unknown org unit only produces a warning.
 * Optional cells are copied onto the user bean only when non-empty, and any sheet column outside
 * the template becomes an extended-information entry. The row is then updated or inserted and
 * committed on its own connection, with problems reported through errorWrite.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.PersonDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.UserExtInfoBean;
import com.jaldefen.profilemanager.common.bean.UserTypeBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.utility.SimpleDateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Import batch for sync User table.
 *
 */
public class InsertUser extends ABatch {
    /**
     * COPYRIGHT field.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" +
            "5725-T18\n" +
            "(C)Copyright IBM Corp. 2014-2016.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * These are the template column keys; a sheet column not listed here is treated as extended
     * user information.
     */
    private static String CODE = "CODE";
    private static String NAME = "NAME";
    private static String SURNAME = "SURNAME";
    private static String SEX = "SEX";
    private static String OU = "OU";
    private static String USER_TYPE = "USER_TYPE";
    private static String EMAIL = "EMAIL";
    private static String PHONE_NUMBER = "PHONE_NUMBER";
    private static String DN = "DN";
    private static String FISCAL_CODE = "FISCAL_CODE";
    private static String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    private static String PLACE_OF_BIRTH = "PLACE_OF_BIRTH";
    private static String ADDRESS = "ADDRESS";
    private static String CITY = "CITY";
    private static String STATE = "STATE";
    private static String COUNTRY = "COUNTRY";
    private static String POSTAL_CODE = "POSTAL_CODE";

    /**
     * @see ABatch#getErrorFileName()
     */
    protected String getErrorFileName() {
        return "USER";
    }

    /**
     * @see ABatch#getOutputFileName()
     */
    protected String getOutputFileName() {
        return "USER";
    }

    /**
     * @see ABatch#getTemplate(int sheetNumber)
     */
    @SuppressWarnings("static-access")
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // Only sheet 1 has a template; processRow also calls this with 1 to tell template columns
        // apart from extra ones.
        switch (sheetNumber) {
        case 1:
            columnName.add(CODE);
            columnName.add(NAME);
            columnName.add(SURNAME);
            columnName.add(SEX);
            columnName.add(OU);
            columnName.add(USER_TYPE);
            columnName.add(EMAIL);
            columnName.add(PHONE_NUMBER);
            columnName.add(DN);
            columnName.add(FISCAL_CODE);
            columnName.add(DATE_OF_BIRTH);
            columnName.add(PLACE_OF_BIRTH);
            columnName.add(ADDRESS);
            columnName.add(CITY);
            columnName.add(STATE);
            columnName.add(COUNTRY);
            columnName.add(POSTAL_CODE);
            break;
        default:
            break;
        }
        return columnName;
    }

    /**
     * @see ABatch#processRow(int counterRow, HashMap<java.lang.String,java.lang.String> row, XlsUtil xlsUtil, int iterationNumber)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
        String code = row.get(CODE);
        String name = row.get(NAME);
        String surname = row.get(SURNAME);
        // The OU column holds the org unit code that is used for the group lookup.
        String group = row.get(OU);
        String sex = row.get(SEX);
        String user_type = row.get(USER_TYPE);
        String email = row.get(EMAIL);
        String phone_number = row.get(PHONE_NUMBER);
        String dn = row.get(DN);
        String fiscal_code = row.get(FISCAL_CODE);
        String date_of_birth = row.get(DATE_OF_BIRTH);
        String place_of_birth = row.get(PLACE_OF_BIRTH);
        String address = row.get(ADDRESS);
        String city = row.get(CITY);
        String state = row.get(STATE);
        String country = row.get(COUNTRY);
        String postal_code = row.get(POSTAL_CODE);

        // The DAO is created before validation, so the finally block calls rollback for every row,
        // including rows rejected before setConnection.
        PersonDAO dao = new PersonDAO(logger);
        try {
            // The required fields are checked in this order, and only the first missing one is
            // reported.
            if (code == null || code.equals("")) {
                errorWrite("User code missing.", counterRow);
                return;
            }
            if (name == null || name.equals("")) {
                errorWrite("User name missing.", counterRow);
                return;
            }
            if (surname == null || surname.equals("")) {
                errorWrite("User surname missing.", counterRow);
                return;
            }

            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            GroupBean groupBean = null;
            if (group != null && !group.equals("")) {
                groupBean = new GroupBean();
                // Org units are looked up by code within hierarchy id 1.
                groupBean.setHierarchy_id(1L);
                groupBean.setCode(group);
                try {
                    groupBean = (GroupBean) dao.checkAB(groupBean, false);
                } catch (BackendException e) {
                    errorWrite("OrgUnit code not unique.", counterRow);
                    return;
                }
            }
            // An unknown org unit is not fatal. groupBean is cleared, so a new user is inserted
            // without an org unit, and an existing user skips the org unit checks further down.
            if (groupBean != null && (groupBean.getId() == null || groupBean.getId() < 1)) {
                errorWrite("OrgUnit [" + group + "] not found. If the User [" + code + "] is new, will not be assigned to OrgUnit.", counterRow);
                groupBean = null;
            }

            UserBean userBean = new UserBean();
            userBean.setCode(code);
            try {
                // When the code exists, checkAB returns the stored user, so the row's values are
                // layered over the stored record. With no match, the later id check sends the row
                // to the insert path.
                userBean = (UserBean) dao.checkAB(userBean, false);
            } catch (BackendException e) {
                errorWrite("User code not unique.", counterRow);
                return;
            }
            userBean.setName(name);
            userBean.setSurname(surname);
            // Only "0" or "1" is accepted; any other sex value is ignored without a warning and
            // leaves the bean's current value.
            if (sex != null && !sex.equals("") && (sex.equals("0") || sex.equals("1"))) {
                userBean.setSex(sex);
            }

            // User type problems only produce warnings; the user is still saved, just without a
            // type being set if the lookup or insert failed.
            if (user_type != null && !user_type.equals("")) {
                UserTypeBean uTypeBean = new UserTypeBean();
                uTypeBean.setName(user_type);
                try {
                    uTypeBean = (UserTypeBean) dao.checkAB(uTypeBean, false);
                } catch (BackendException e) {
                    uTypeBean = null;
                    errorWrite("Warning: cannot insert User type, field is not unique.", counterRow);
                }
                if (uTypeBean != null) {
                    if (uTypeBean.getId() != null && uTypeBean.getId() >= 1) {
                        userBean.setPersontype_id(uTypeBean.getId());
                        userBean.setPersontype_name(uTypeBean.getName());
                    } else {
                        try {
                            // insertUserType returns the created type, and its new id is linked to
                            // the user.
                            uTypeBean = dao.insertUserType(uTypeBean);
                            userBean.setPersontype_id(uTypeBean.getId());
                            userBean.setPersontype_name(uTypeBean.getName());
                        } catch (Exception e1) {
                            errorWrite("Warning: cannot insert User type, error while inserting " + user_type + ". ", counterRow);
                        }
                    }
                }
            }

            // Each optional field is set only when its cell is non-empty, so a blank cell leaves
            // the bean's value, as returned by checkAB, unchanged.
            if (email != null && !email.equals("")) {
                userBean.setEmail(email);
            }
            if (phone_number != null && !phone_number.equals("")) {
                userBean.setPhoneNumber(phone_number);
            }
            if (dn != null && !dn.equals("")) {
                userBean.setDn(dn);
            }
            if (fiscal_code != null && !fiscal_code.equals("")) {
                userBean.setCodfisc(fiscal_code);
            }
            if (date_of_birth != null && !date_of_birth.equals("")) {
                Date date = null;
                // The date is parsed with the toolkit's SimpleDateFormat using its default
                // constructor; a value it cannot parse produces a warning and the date stays
                // unset.
                SimpleDateFormat sdF = new SimpleDateFormat();
                try {
                    date = sdF.parse(date_of_birth);
                    userBean.setDateOfBirth(date);
                } catch (ParseException e1) {
                    errorWrite("Warning: date of birth malformed, cannot insert " + date_of_birth + ". ", counterRow);
                }
            }
            if (place_of_birth != null && !place_of_birth.equals("")) {
                userBean.setPlaceOfBirth(place_of_birth);
            }
            if (address != null && !address.equals("")) {
                userBean.setAddress(address);
            }
            if (city != null && !city.equals("")) {
                // CITY maps to locality and STATE maps to nation, while COUNTRY maps to country.
                userBean.setLocality(city);
            }
            if (state != null && !state.equals("")) {
                userBean.setNation(state);
            }
            if (country != null && !country.equals("")) {
                userBean.setCountry(country);
            }
            if (postal_code != null && !postal_code.equals("")) {
                userBean.setZipcode(postal_code);
            }

            // other information
            BeanList<UserExtInfoBean> userExtInfoBeanList = new BeanList<UserExtInfoBean>();
            List<String> baseColumns = getTemplate(1);

            // Every non-empty sheet 1 header that is not a template column and has a non-empty
            // cell becomes an extended entry. For example, a header "BADGE" with cell "123" adds
            // an entry named BADGE with value 123.
            List<String> totColumns = xlsUtil.getColumnsName(1);
            for (String column : totColumns) {
                if (column != null && !column.equals("")) {
                    if (!baseColumns.contains(column) && row.get(column) != null && !row.get(column).equals("")) {
                        UserExtInfoBean userExtInfoBean = new UserExtInfoBean();
                        userExtInfoBean.setName(column);
                        userExtInfoBean.setValue(row.get(column));
                        userExtInfoBeanList.add(userExtInfoBean);
                    }
                }
            }
            // An empty list is replaced by null before it is passed to update or insertInGroup.
            if (userExtInfoBeanList.size() < 1) {
                userExtInfoBeanList = null;
            }

            // An id above 0 means checkAB found an existing user with this code.
            if (userBean.getId() != null && userBean.getId() > 0) {
                // check if group has been changed and check if I can assign user to the group
                if (group != null && !group.equals("") && groupBean != null) {
                    if (userBean.getOrganizationalunit_code() != null && !userBean.getOrganizationalunit_code().equals("")) {
                        if (!userBean.getOrganizationalunit_code().equals(group)) {
                            errorWrite("Warning. Cannot update OrgUnit for User [" + code + "].", counterRow);
                        }
                    } else {
                        errorWrite("Warning. Cannot update OrgUnit for User [" + code + "].", counterRow);
                    }
                }

                // update
                try {
                    // update receives the user and the extended entries but no org unit.
                    dao.update(userBean, userExtInfoBeanList);
                } catch (BackendException e) {
                    errorWrite("Error updating User [" + code + "] information.", counterRow);
                    return;
                }
            } else {
                // insert
                try {
                    // New users are inserted with the resolved org unit, which is null when the OU
                    // cell was empty or the org unit was not found.
                    dao.insertInGroup(userBean, userExtInfoBeanList, groupBean, "1");
                } catch (BackendException e) {
                    errorWrite("Error inserting User [" + code + "].", counterRow);
                    return;
                }
            }

            // This commit is reached only when the update or insert succeeded; failures return
            // earlier without committing.
            dao.commit();

        } catch (BackendException e) {
            throw e;
        } finally {
            // This runs on every exit path, after commit as well as after early returns.
            dao.rollback(true);
        }
    }

    /**
     * @see ABatch#getTotalIterationNumber()
     */
    protected int getTotalIterationNumber() {
        // Reports a single iteration; processRow does not read iterationNumber.
        return 1;
    }

}
