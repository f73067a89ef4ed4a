/*
 * Imports entitlements from a spreadsheet in two passes over each row. The first pass creates or
 * updates an entitlement, or for negative type codes an external role, with its application,
 * permission type, owner, scope, family, business texts and translated name. The second pass links
 * the row's entitlement under the parent named in the PARENT_* columns. processRow picks the pass
 * from the iteration number, and each pass opens its own EntitlementDAO connection, commits only
 * after every check has passed and calls rollback in a finally block, so an early return discards
 * the row's pending changes. Row problems are written through errorWrite with the row number and
 * the row is skipped. Type text is resolved by getExternalType, and formalChecks validates name,
 * type and application before any database work.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementI18nDAO;
import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.backend.hbean.Person;
import com.jaldefen.profilemanager.backend.hbean.entitlement.EntitlementFamily;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.I18nEntityBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.common.enums.IdeasLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**

	InsertEntitlement
	
	Use: Batch to insert entitlements read from an xls file.
	
	The first cycle inserts a new entitlement or updates an existing one
	(found by code, or by name when the code is blank).
	
	The second cycle adds the entitlement as child of the parent given in the
	PARENT_NAME / PARENT_CODE, PARENT_TYPE and PARENT_APPLICATION columns.
	A parent is looked up by code, or by name when the code is blank.
	
	Xls columns:
	NAME | CODE | DESCRIPTION | TYPE | PERMISSION_TYPE | APPLICATION | ADMINISTRATIVE | LANGUAGE | PARENT_NAME | PARENT_CODE | PARENT_TYPE | PARENT_APPLICATION | OWNER_CODE | SCOPE_TYPE | ENTITLEMENT_FAMILY | BUSINESS_NAME | BUSINESS_POLICY
 */
public class InsertEntitlement extends ABatch {
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\n"
            +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    // Input XLS codes
    private static String NAME = "NAME";
    private static String CODE = "CODE";
    private static String DESCRIPTION = "DESCRIPTION";
    private static String TYPE = "TYPE";
    private static String PERMISSION_TYPE = "PERMISSION_TYPE";
    private static String APPLICATION = "APPLICATION";
    private static String ADMINISTRATIVE = "ADMINISTRATIVE";
    private static String LANGUAGE = "LANGUAGE";

    // Only for Entitlement Add Child cycle
    private static String PARENT_NAME = "PARENT_NAME";
    private static String PARENT_CODE = "PARENT_CODE";
    private static String PARENT_TYPE = "PARENT_TYPE";
    private static String PARENT_APPLICATION = "PARENT_APPLICATION";

    /**
     * Optional columns read only by the first cycle, through fillOptionalInfo and
     * fillBusinessInfo.
     */
    private static String OWNER_CODE = "OWNER_CODE";
    private static String SCOPE_TYPE = "SCOPE_TYPE";
    private static String ENTITLEMENT_FAMILY = "ENTITLEMENT_FAMILY";
    private static String BUSINESS_NAME = "BUSINESS_NAME";
    private static String BUSINESS_POLICY = "BUSINESS_POLICY";

    /**
     * Return the error file name

     @return java.lang.String
     */
    @Override
    protected String getErrorFileName() {
        return "ENTITLEMENT";
    }

    /**
     * Return the output file name
     @return java.lang.String
     */
    @Override
    protected String getOutputFileName() {
        return "ENTITLEMENT";
    }

    /**
     * Add the template headers
     @param sheetNumber    Number of the sheet
     @return List returns array strings
     */
    @Override
    protected List<String> getTemplate(int sheetNumber) {
        // Only sheet 1 has columns; any other sheet number gets an empty list.
        List<String> columnName = new ArrayList();
        switch (sheetNumber) {
        case 1 :
            // FIRST CYCLE
            columnName.add(NAME);
            columnName.add(CODE);
            columnName.add(DESCRIPTION);
            columnName.add(TYPE);
            columnName.add(PERMISSION_TYPE);
            columnName.add(APPLICATION);
            columnName.add(ADMINISTRATIVE);
            columnName.add(LANGUAGE);

            // SECOND CYCLE COLUMN
            columnName.add(PARENT_NAME);
            columnName.add(PARENT_CODE);
            columnName.add(PARENT_TYPE);
            columnName.add(PARENT_APPLICATION);

            columnName.add(OWNER_CODE);
            columnName.add(SCOPE_TYPE);
            columnName.add(ENTITLEMENT_FAMILY);
            columnName.add(BUSINESS_NAME);
            columnName.add(BUSINESS_POLICY);
            break;
        }
        return columnName;
    }

    /**
     * Test process
     */
    public void testProcessRow() {
        // Runs the whole batch by hand: sets the home property, a fixed realm and db user, and the
        // JOB_OPERATION and BATCH_FILE job properties, then calls execute; any exception is only
        // logged, not rethrown.
        System.setProperty("JALDEFEN_HOME", "C:\\Vendor\\JBOSS\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
        // This assignement is needed because Batch executed from the backend has a java
        // environment that is different from the one related to the Bean
        this.dbUser = "realm";
        this.realm = "samplerealm";
        Properties schedulerProperties = new Properties();
        schedulerProperties.put("realm", this.realm);
        schedulerProperties.put("dbuser", this.dbUser);
        List<JobProperty> jobProperties = new ArrayList<JobProperty>();
        JobProperty oper = new JobProperty();
        oper.setName("JOB_OPERATION");
        oper.setValue("4");
        JobProperty file = new JobProperty();
        file.setName("BATCH_FILE");
        file.setValue("InsertEntitlement.xls");
        jobProperties.add(oper);
        jobProperties.add(file);
        try {
            this.setJobProperties(jobProperties);
            this.execute(schedulerProperties, new StopProcess());
        } catch (Exception e) {
            this.logger.error(e);
        }
    }

    /**
     * Operations managed for every row of xls file imported
     @param counterRow Row number
     @param row Row values by column name
     @param xlsUtil Xls utility
     @param iterationNumber Iteration number
     @exception BackendException in case of errors
     */
    @Override
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil,
            int iterationNumber) throws BackendException {
        // FirstCicle
        if (iterationNumber == 1)
            firstCicle(counterRow, row, xlsUtil);
        else
            // Second Cicle
            secondCicle(counterRow, row, xlsUtil);
    }

    /**
     * First-cycle work for one row: validates the row, finds the entitlement by code or name
     * together with type and application, then updates it (translated name and description,
     * optional info, fulfillment) or inserts it as an entitlement or external role. Any rejected
     * check writes an error and returns before commit.
     */
    private void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil)
            throws BackendException {
        // Input XLS codes
        String name = row.get(NAME);
        String code = row.get(CODE);
        String description = row.get(DESCRIPTION);

        String type = row.get(TYPE);
        String permission_type = row.get(PERMISSION_TYPE);
        String application = row.get(APPLICATION);
        String administrative = row.get(ADMINISTRATIVE);
        String language = row.get(LANGUAGE);
        String owner_code = row.get(OWNER_CODE);
        String scope_type = row.get(SCOPE_TYPE);
        String ent_family = row.get(ENTITLEMENT_FAMILY);
        String business_name = row.get(BUSINESS_NAME);
        String business_policy = row.get(BUSINESS_POLICY);

        // Stays 0 unless ADMINISTRATIVE is TRUE in any letter case; it is compared with the
        // administrative flags of the application and of an existing entitlement.
        Long isAdmin = 0L;

        // Formal Checks
        if (!formalChecks("Child", name, code, type, application, counterRow, 1))
            // End Function
            return;

        // else, after checks






        if ((administrative != null) && (!administrative.equals(""))) {
            // Any other non-blank value, such as "yes", leaves isAdmin at 0.
            if (administrative.equalsIgnoreCase("TRUE"))
                isAdmin = 1L;
        }


        // The DAO is created inside the method, but its connection is opened only after the type
        // and permission checks; the finally block rolls back on every exit from the try.
        EntitlementDAO dao = new EntitlementDAO(this.logger);

        try {

            // formalChecks has already accepted this type text, so null is not expected here;
            // returning still passes through the finally rollback.
            Long typeLong = getExternalType(type);

            if (typeLong == null)
                // End Function
                return;

            // Type code 1 and negative codes require PERMISSION_TYPE. For example, type -4 with a
            // blank permission type is rejected here.
            if (typeLong < 2 && typeLong != 0 && (permission_type == null || permission_type.equals(""))) {
                errorWrite("Error. Permission_Type field empty. Entitlement [" + name + "] " + code +
                        " needs the Permission_Type.", counterRow);
                return;
            }
            // Opens the connection used by every lookup and write of this row; all of them are
            // committed together at the end.
            dao.setConnection(true, this.dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            ApplicationBean appBean = new ApplicationBean();
            EntitlementBean eBean = new EntitlementBean();

            // Application not required if BUSINESS_ROLE = only application code, may be blank
            if (typeLong != 3) {


                // For every type except 3, the application must exist, be unique and match the
                // row's administrative flag; type 3 leaves the entitlement without an application
                // name.
                appBean.setName(application);
                try {
                    // checkAB is given a bean carrying only the name; a BackendException from it
                    // is reported as more than one match.
                    appBean = (ApplicationBean)dao.checkAB(appBean, false);
                } catch (BackendException e) {
                    errorWrite("Error. Application [" + application + "] not unique.", counterRow);
                    return;
                }

                // An id that is null or below 1 means no application matched.
                if (appBean.getId() == null || appBean.getId() < 1) {
                    errorWrite("Error. Application [" + application + "] not found. Entitlement [" + name + "] " +
                            code + " needs a valid application.", counterRow);
                    appBean = null;
                    return;
                }

                // A null administrative flag on the application skips this comparison. For
                // example, ADMINISTRATIVE=TRUE gives 1, and an application with flag 0 rejects the
                // row.
                if (appBean.getAdministrative() != null &&
                        appBean.getAdministrative().longValue() != isAdmin.longValue()) {
                    errorWrite("Error. Administrative column value is incoherent for Application  [" +
                            application + "].", counterRow);
                    return;
                }

                // Uses the stored application name so the entitlement lookup below is scoped to
                // that application.
                eBean.setApplication_name(appBean.getName());

            }

            // The permission type joins the entitlement lookup only for type 1 and negative codes.
            if (typeLong < 2 && typeLong != 0)
                eBean.setFunctionalityType_name(permission_type);

            // A code takes precedence over a name: with a code the lookup is by code; without one
            // it is by name, and a row that also gives LANGUAGE is rejected.
            if (code != null && !code.equals(""))
                eBean.setCode(code);
            else {
                if (language != null && !language.equals("")) {
                    errorWrite("Error. Entitlement code is mandatory to update language", counterRow);
                    return;
                }
                eBean.setName(name);
            }

            eBean.setType(typeLong);

            try {
                // After this call eBean has an id above 0 only when a stored entitlement matched;
                // the row values are then written into it and it is either updated or inserted.
                eBean = (EntitlementBean)dao.checkAB(eBean, false);
            } catch (Exception e) {
                this.logger.error(e);
                errorWrite("Error. Entitlement [" + name + "] " + code + " not unique.", counterRow);
                return;
            }
            //TODO: need by default language?
            eBean.setNameI18n(name);
            // The text NULL, in any letter case, clears the description to an empty string; a
            // blank cell keeps whatever the bean already holds.
            if (description != null) {
                if (description.equalsIgnoreCase("NULL"))
                    eBean.setDescriptionI18n("");
                else if (!description.equals(""))
                    eBean.setDescriptionI18n(description);
            }

            // Owner, scope and family problems are mostly warnings; only a database error in those
            // lookups stops the row.
            if (!fillOptionalInfo(dao, eBean, owner_code, scope_type, ent_family, null, counterRow))
                return;

            // BUSINESS_NAME and BUSINESS_POLICY follow the same NULL, blank or value rule as the
            // description.
            fillBusinessInfo(eBean, business_name, business_policy);

            if (language != null && !language.equals("")) {
                // An UNUSED result for input that is not itself the UNUSED code is treated as an
                // unknown language.
                if (IdeasLanguage.get(language).getCode().equalsIgnoreCase(IdeasLanguage.UNUSED.getCode()) &&
                        !language.equalsIgnoreCase(IdeasLanguage.UNUSED.getCode())) {
                    errorWrite("Error. Language code does not exists. ", counterRow);
                    return;
                }
                // check if language is active
                try {
                    // The active languages are read from the realm data for this db user; a null
                    // list leaves isActive false.
                    BeanList<IdeasLanguage> languagesBL =
                        (BeanList<IdeasLanguage>)Global.getRealmElement("ActiveLanguages", this.dbUser);
                    boolean isActive = false;
                    // The label lets the break leave the whole if block as soon as a match is
                    // found.
                    activeLanguageSearch:
                    if (languagesBL != null) {
                        Iterator iterator = languagesBL.iterator();
                        while (iterator.hasNext()) {
                            IdeasLanguage ideasLanguage = (IdeasLanguage) iterator.next();
                            if (IdeasLanguage.get(language).getCode().equalsIgnoreCase(ideasLanguage.getCode())) {
                                isActive = true;
                                break activeLanguageSearch;
                            }
                        }
                    }
                    // The UNUSED code is accepted even when it is not in the active list.
                    if (!isActive && !language.equalsIgnoreCase(IdeasLanguage.UNUSED.getCode())) {
                        errorWrite("Error. Language code is not active. ", counterRow);
                        return;
                    }
                } catch (Exception ex) {
                    this.logger.error(ex);
                    errorWrite("Error finding Active Language: " + language + " " + ex, counterRow);
                    return;
                }


            }

            // An existing entitlement is updated here; otherwise the else branch inserts a new
            // one.
            if (eBean.getId() != null && eBean.getId() > 0) {
                // The row cannot change the administrative flag of an existing entitlement; a null
                // stored flag skips the check.
                if (eBean.getAdministrative() != null &&
                        eBean.getAdministrative().longValue() != isAdmin.longValue()) {
                    errorWrite("Error. Administrative column value for existing Entitlement  [" + name + "] [" +
                            code + "] is incoherent.", counterRow);
                    return;
                }

                // Type 1 and negative codes not yet marked fulfilled go through
                // ApplicationDAO.fulfillEntitlement, which shares this DAO through setDAO, before
                // the update.
                if (typeLong < 2 && typeLong != 0 &&
                        (eBean.isFulFilled() == null || !eBean.isFulFilled().booleanValue())) {
                    try {
                        BeanList<EntitlementBean> list2FulFill = new BeanList();
                        list2FulFill.add(eBean);
                        ApplicationDAO aDao = new ApplicationDAO(this.logger);
                        aDao.setDAO(dao);
                        aDao.fulfillEntitlement(list2FulFill);
                        eBean.setFulFilled(true);
                    } catch (Exception ex) {
                        errorWrite("Error fulfilling Entitlement [" + name + "] Type [" + type + "] . " + ex,
                                counterRow);
                        return;
                    }
                }
                // Marks the bean as changed and wraps it with the row language;
                // updateEntitlementI18n receives both the wrapped list and the bean.
                eBean.setModified(new Integer(1));
                I18nEntityBean<EntitlementBean> i18nEntityBean =
                    new I18nEntityBean(eBean, IdeasLanguage.get(language));
                BeanList<I18nEntityBean<EntitlementBean>> bl = new BeanList();
                bl.add(i18nEntityBean);

                try {
                    EntitlementI18nDAO i18nDao = new EntitlementI18nDAO(this.logger);
                    i18nDao.setDAO(dao);
                    i18nDao.updateEntitlementI18n(bl, eBean);
                } catch (Exception ex) {
                    errorWrite("Error updating Entitlement [" + name + "] Type [" + type + "] . " + ex,
                            counterRow);
                    return;
                }

            } else {
                // The first lookup also filtered by type and application, so the code may still be
                // held by an entitlement outside those; this lookup by code alone rejects such a
                // clash. For example, code X stored with another type is reported as already in
                // use.
                if (code != null && !code.equals("")) {
                    EntitlementBean ent2Check = new EntitlementBean();
                    ent2Check.setCode(code);
                    try {
                        ent2Check = (EntitlementBean)dao.checkAB(ent2Check, false);
                    } catch (Exception e) {
                        this.logger.error(e);
                        errorWrite("Entitlement [" + code + "] not unique.", counterRow);
                        return;
                    }
                    if (ent2Check.getId() != null && ent2Check.getId() > 0) {
                        errorWrite("Another Entitlement with code " + code + " already in use.", counterRow);
                        return;
                    }

                }
                //If entitlement (or permission) and functionalityType not null --> checkProfileType
                FunctionalityTypeBean fTypeBean = null;
                // The permission type is looked up within the row's application and created if
                // absent; checkProfileType writes its own error before rethrowing.
                if (typeLong < 2 && typeLong != 0 && (permission_type != null && !permission_type.equals(""))) {
                    try {
                        fTypeBean = checkProfileType(permission_type, application, dao, counterRow);
                    } catch (BackendException e) {
                        errorWrite("Error checking Profile Type for Entitlement [" + name + "] " + code +
                                " Type [" + type + "] .", counterRow);
                        return;
                    }
                    if (fTypeBean != null)
                        eBean.setFunctionalityType_id(fTypeBean.getId());
                }
                try {
                    // getExternalType never yields 0, so the else branch handles negative type
                    // codes. These are stored as external roles, may not be administrative, and
                    // are marked fulfilled on insert.
                    if (typeLong > 0) {
                        eBean.setAdministrative(isAdmin);
                        dao.insertEntitlement(eBean);
                    } else {
                        if (isAdmin == 1) {
                            errorWrite("Error. Administrative column value for External Role  [" + name +
                                    "] cannot be true.", counterRow);
                            return;
                        }
                        eBean.setFulFilled(true);
                        ExternalRoleDAO extDao = new ExternalRoleDAO(this.logger);
                        extDao.setDAO(dao);
                        extDao.insertExternalRole(eBean);
                    }
                } catch (BackendException e) {
                    errorWrite("Error inserting Entitlement [" + name + "] " + code + " Type [" + type +
                            "] .", counterRow);
                    return;
                }
            }
            // Reached only when every check passed; each return above skips it, leaving the
            // finally rollback to discard what this row wrote.
            dao.commit();
        } catch (BackendException e) {

            throw e;
        } finally {
            // Runs on every exit from the try, including after a successful commit.
            dao.rollback(true);
        }

    }

    /**
     * Second-cycle work for one row: resolves the child and the parent as stored records, checks
     * that their types, applications and administrative flags fit, and adds the child under the
     * parent. It never creates entitlements, so both must already exist.
     */
    private void secondCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil)
            throws BackendException {

        // Input XLS codes
        String name = row.get(NAME);
        String code = row.get(CODE);
        String type = row.get(TYPE);
        String application = row.get(APPLICATION);
        String administrative = row.get(ADMINISTRATIVE);
        String permission_type = row.get(PERMISSION_TYPE);

        String parent_name = row.get(PARENT_NAME);
        String parent_code = row.get(PARENT_CODE);
        String parent_type = row.get(PARENT_TYPE);
        String parent_application = row.get(PARENT_APPLICATION);

        Long isAdmin = 0L;

        // Rows with neither PARENT_NAME nor PARENT_CODE have no parent to link and are skipped
        // without a message.
        if (((parent_name == null) || (parent_name.equals(""))) && ((parent_code == null) ||
                    (parent_code.equals(""))))
            return;

        // Formal Checks
        if (!formalChecks("Child", name, code, type, application, counterRow, 2))
            // Error written in Function
            return;

        // The child is checked with iteration 2, so its formal errors, already written in the
        // first cycle, are not repeated. The parent is checked with 1, so its errors are written
        // now. A parent may be named by code alone.
        if (!formalChecks("Parent", parent_name, parent_code, parent_type, parent_application, counterRow, 1))
            // Error written in Function
            return;

        // else, after checks

        if ((administrative != null) && (!administrative.equals(""))) { // TODO: should not be administrative
            if (administrative.equalsIgnoreCase("TRUE"))
                isAdmin = 1L;
        }

        EntitlementDAO dao = new EntitlementDAO(this.logger);

        // These type checks run before the connection is opened and outside the try, so returning
        // here needs no rollback.
        Long typeLong = getExternalType(type);

        if (typeLong == null)
            // End Function
            return;

        // The first cycle already reports this missing permission type, so the row is skipped here
        // without a message.
        if (typeLong < 2 && typeLong != 0 && (permission_type == null || permission_type.equals("")))
            // Error written in Function
            return;

        Long typeParentLong = getExternalType(parent_type);

        if (typeParentLong == null)
            // End Function
            return;

        // A parent of type 1 or -4 cannot have children.
        if (typeParentLong == 1 || typeParentLong == -4) {
            errorWrite("Entitlement [" + parent_name + "] " + parent_code +
                    " is a Permission and cannot have heirs.", counterRow);
            return;
        }

        // A child's type code may not exceed its parent's. For example, child type 3 under parent
        // type 2 is refused, while child type 1 under parent type 2 passes.
        if (typeParentLong < typeLong) {
            errorWrite("Error. [" + name + "] Entitlement Type is higher than its Parent Entitlement Type.",
                    counterRow);
            return;
        }

        try {

            dao.setConnection(true, this.dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            ApplicationBean appBean = new ApplicationBean();

            // Application not existing only for Business Role type = 3
            if (typeLong != 3) {

                // check application correctness
                appBean.setName(application);
                try {
                    appBean = (ApplicationBean)dao.checkAB(appBean, false);
                } catch (BackendException e) {
                    outWrite("Error.", counterRow);
                    errorWrite("Application [" + application + "] not unique.", counterRow);
                    return;
                }
                // Application problems for the child were reported in the first cycle. Here a
                // missing application or an administrative mismatch returns silently, and only
                // non-uniqueness writes to the output and error files.
                if (appBean.getId() == null || appBean.getId() < 1) {
                    appBean = null;
                    return;
                }
                if (appBean.getAdministrative() != null &&
                        appBean.getAdministrative().longValue() != isAdmin.longValue()) {
                    appBean = null;
                    return;
                }
            }
            // Builds the child search bean: the permission type only for type 1, then type, code
            // or name, and the application id, which is null for type 3 because appBean was left
            // unfilled.
            EntitlementBean eBean = new EntitlementBean();

            //If Functionality_type not null then is a Profile or Permission
            if (typeLong == 1)
                eBean.setFunctionalityType_name(permission_type);

            eBean.setType(typeLong);

            if (code != null && !code.equals(""))
                eBean.setCode(code);
            else
                eBean.setName(name);

            eBean.setApplication_id(appBean.getId());

            //Entitlement check
            try {
                eBean = (EntitlementBean)dao.checkAB(eBean, false);
            } catch (BackendException e) {
                errorWrite("Error. Entitlement [" + name + "] " + code + " not unique.", counterRow);
                return;
            }
            // The child must already exist; this cycle never creates entitlements.
            if (eBean.getId() == null || eBean.getId() < 1) {
                errorWrite("Error. Entitlement [" + name + "] " + code + " Type [" + type + "]  not found.",
                        counterRow);
                return;
            }
            // A stored child whose administrative flag differs from the row is skipped without a
            // message.
            if (eBean.getAdministrative() != null &&
                    eBean.getAdministrative().longValue() != isAdmin.longValue()) {
                return;
            }


            // The parent's application is resolved the same way, except that a type 3 parent keeps
            // an application with no id.
            ApplicationBean appParentBean = new ApplicationBean();

            // Application not existing only for Business Role type = 3
            if (typeParentLong != 3) {


                // check application correctness
                appParentBean.setName(parent_application);
                try {
                    appParentBean = (ApplicationBean)dao.checkAB(appParentBean, false);
                } catch (BackendException e) {
                    errorWrite("Error. Parent Application [" + parent_application + "] not unique.",
                            counterRow);
                    return;
                }
                if (appParentBean.getId() == null || appParentBean.getId() < 1) {
                    errorWrite("Error. Parent Application [" + parent_application + "] not found. Entitlement [" +
                            parent_name + "] " + parent_code + " needs a valid application.", counterRow);
                    appParentBean = null;
                    return;
                }
            }

            // from parent build a new Bean
            EntitlementBean eParentBean = new EntitlementBean();
            // The parent search bean uses the parent type, code or else name, and the parent
            // application id.
            eParentBean.setType(typeParentLong);
            if (parent_code != null && !parent_code.equals(""))
                eParentBean.setCode(parent_code);
            else
                eParentBean.setName(parent_name);

            eParentBean.setApplication_id(appParentBean.getId());
            //Entitlement check
            try {
                eParentBean = (EntitlementBean)dao.checkAB(eParentBean, false);
            } catch (BackendException e) {
                errorWrite("Error. Parent Entitlement [" + parent_name + "] " + parent_code + " not unique.",
                        counterRow);
                return;
            }
            if (eParentBean.getId() == null || eParentBean.getId() < 1) {
                errorWrite("Error. Parent Entitlement [" + parent_name + "] " + parent_code + " Type [" +
                        parent_type + "] not found.", counterRow);
                return;
            }
            // Parent and child must share the row's administrative flag.
            if (eParentBean.getAdministrative() != null &&
                    eParentBean.getAdministrative().longValue() != isAdmin.longValue()) {
                errorWrite("Error. Administrative column value for Entitlement Child [" + name + "] [" + code +
                        "] is different from Parent administrative value.", counterRow);
                return;
            }

            BeanList<EntitlementBean> listChild = new BeanList();
            listChild.add(eBean);

            // Rejects a row whose parent columns resolve to the child itself, for example the same
            // code in CODE and PARENT_CODE.
            if (eBean.getId().equals(eParentBean.getId())) {
                errorWrite("Error. An Entitlement cannot be added as child of itself.", counterRow);
                return;
            }
            try {
                // Passes the child as a one-element list with the parent bean; on failure the
                // error is written and the finally block rolls back the row's changes.
                dao.addEntitlementChild(listChild, eParentBean);
            } catch (BackendException e) {
                errorWrite("Error adding [" + name + "] as child of [" + parent_name + "].", counterRow);
                return;
            }

            dao.commit();
        } catch (BackendException e) {

            throw e;
        } finally {
            dao.rollback(true);
        }

    }

    /**
     * Resolves type text first by EntitlementType.get on the text, then by parsing it as a long
     * and looking up that code. Unparsable text, an unknown code and code 0 all give null, so
     * callers never see 0. For example, "2" not matched as text is parsed to 2 and looked up by
     * number.
     */
    private Long getExternalType(String entType) {
        EntitlementType eType = EntitlementType.get(entType);
        if (eType == null) {
            try {
                Long longType = Long.parseLong(entType);
                eType = EntitlementType.get(longType);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        if (eType == null)
            return null;
        // Code 0 is treated the same as an unknown type.
        if (eType.getCode() == 0)
            return null;
        return eType.getCode();
    }

    /**
     * Finds the functionality type by name within the application name, and inserts it through
     * ApplicationDAO on the same DAO when no match has an id above 0. Each failure writes an
     * output and an error line and rethrows, so the caller's catch adds its own message and stops
     * the row. Returns the stored or newly inserted bean.
     */
    private FunctionalityTypeBean checkProfileType(String permissionType, String application,
                                                   EntitlementDAO dao, int counterRow) throws BackendException {
        FunctionalityTypeBean fType = new FunctionalityTypeBean();
        fType.setName(permissionType);
        fType.setApplication_name(application);
        try {
            fType = (FunctionalityTypeBean)dao.checkAB(fType, false);
        } catch (BackendException e) {
            outWrite("Error.", counterRow);
            errorWrite("Permission Type " + permissionType + " [" + application + "] not unique.", counterRow);
            throw e;
        }
        if (fType.getId() == null || fType.getId() < 1) {
            try {
                ApplicationDAO applDao = new ApplicationDAO(this.logger);
                applDao.setDAO(dao);
                fType = applDao.insertFunctionalityType(fType);
                outWrite("Permission Type created: " + fType.getName() + " [" + fType.getApplication_name() +
                        "]", counterRow);
            } catch (BackendException e) {
                outWrite("Error.", counterRow);
                errorWrite("Error inserting Permission [" + permissionType + "].", counterRow);
                throw e;
            }
        }
        return fType;
    }

    /**
     * Validates one side of a row before any database access and returns false to skip it. Errors
     * are written only when iterationNumber is 1, so calling it with 2 checks silently. A child
     * needs a name; a parent may give a code instead and, with neither, returns false silently.
     * The type must resolve through getExternalType, and the application must be blank exactly
     * when the type is the business role code.
     */
    private boolean formalChecks(String refer, String entName, String entCode, String entType,
                                 String application, int counterRow, int iterationNumber) {
        if (entName == null || entName.equals("")) {
            if (refer.equalsIgnoreCase("Child")) {
                if (iterationNumber == 1)
                    errorWrite(refer + " Error. Entitlement Name missing.", counterRow);
                return false;
            }
            //Parent can be with code
            // If not name nor code leave the cycle
            if (entCode == null || entCode.equals(""))
                return false;
        }

        if (entType == null || entType.equals("")) {
            if (iterationNumber == 1)
                errorWrite(refer + " Error. Entitlement Type missing.", counterRow);
            return false;
        }
        Long longType = getExternalType(entType);
        if (longType == null) {
            if (iterationNumber == 1)
                errorWrite(refer + " Entitlement type MALFORMED: " + entType + " is not a valid Type.",
                           counterRow);
            return false;
        }


        // For example, a non-business-role type with a blank APPLICATION fails, and the business
        // role type with an application filled in also fails.
        if (application == null || application.equals("")) {

            // business role type
            if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
                if (iterationNumber == 1)
                    errorWrite("Error. Application missing. Please insert application.", counterRow);
                return false;
            }
        } else {
            if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
                if (iterationNumber == 1)
                    errorWrite("Error. Business Role is not assignable to an Application. " +
                               "Leave the " + refer + " Application field blank.", counterRow);
                return false;
            }
        }
        // else, after checks
        return true;
    }

    /**
     * processRow sends iteration 1 to firstCicle and any other iteration number to secondCicle.
     */
    @Override
    protected int getTotalIterationNumber() {
        return 2; // handles 2 cycles
    }

    /**
     * Applies OWNER_CODE, SCOPE_TYPE and ENTITLEMENT_FAMILY to the bean. A null cell leaves the
     * bean unchanged and the text NULL clears the value; unknown owners, families and scopes only
     * write a warning. Returns false only when a DBMSException occurs in the owner or family
     * lookup, which makes firstCicle stop the row.
     */
    private boolean fillOptionalInfo(EntitlementDAO dao, EntitlementBean eBean, String owner_code,
                                     String scope_type, String ent_family, String expiration, int counterRow) throws DBMSException {
        if ((owner_code != null)) {

            if ((owner_code.equalsIgnoreCase("NULL"))) {
                eBean.setPerson_id(null);
                eBean.setPerson_name(null);
                eBean.setPerson_code(null);
                eBean.setPerson_surname(null);
                eBean.setPerson_email(null);
            } else if (!owner_code.equals("")) {
                Person p = new Person();
                p.setCode(owner_code);
                try {
                    // The person is found by code through checkID; a null key means no match,
                    // which is only a warning and keeps any owner already on the bean.
                    p = (Person)dao.getCntSQL().cmdHome.checkID(p, false);
                    if (p.getKey() != null) {
                        eBean.setPerson_code(p.getCode());
                        eBean.setPerson_id(p.getId());
                    } else
                        errorWrite("Warning. Owner with code " + owner_code + " does not exist.", counterRow);
                } catch (DBMSException e) {
                    errorWrite("Error inserting owner code.", counterRow);
                    this.logger.error(e);
                    return false;
                }
            }
        }

        if ((scope_type != null)) {

            // scope starts at -1 for invalid text; -2 marks NULL or blank, which has already been
            // applied as 0. For example, "1" gives 1, "" gives 0 silently, and "5" gives 0 with a
            // warning.
            long scope = -1;
            if (scope_type.equals("0"))
                scope = 0L;
            if (scope_type.equals("1"))
                scope = 1L;
            if (scope_type.equals("2"))
                scope = 2L;
            if ((scope_type.equalsIgnoreCase("NULL")) || (scope_type.equals(""))) {
                eBean.setScopeVisibility(0L);
                scope = -2L;
            }
            if (scope == -1L) {
                eBean.setScopeVisibility(0L);
                errorWrite("Warning. Invalid scope type.", counterRow);
            }
            if (scope > -1L)
                eBean.setScopeVisibility(scope);
        }


        if ((ent_family != null) && (!ent_family.equals(""))) {

            // Type 1 entitlements cannot carry a family; the row continues with only a warning.
            if (eBean.getType().longValue() != 1) {
                if ((ent_family.equalsIgnoreCase("NULL"))) {
                    eBean.setEntitlementFamily_id(null);
                    eBean.setEntitlementFamily_name(null);
                    eBean.setEntitlementFamily_description(null);
                } else {
                    EntitlementFamily entFamily = new EntitlementFamily();
                    entFamily.setName(ent_family);
                    try {
                        // The family is matched by name through checkID; a null key only warns and
                        // leaves any family already on the bean.
                        entFamily = (EntitlementFamily)dao.getCntSQL().cmdHome.checkID(entFamily, false);
                        if (entFamily.getKey() != null) {
                            eBean.setEntitlementFamily_id(entFamily.getId());
                            eBean.setEntitlementFamily_name(entFamily.getName());

                        } else
                            errorWrite("Warning. Entitlement family " + ent_family + " does not exist.",
                                    counterRow);
                    } catch (DBMSException e) {
                        errorWrite("Error inserting entitlement family.", counterRow);
                        this.logger.error(e);
                        return false;
                    }
                }
            } else
                errorWrite("Warning. Cannot insert entitlement family for profile.", counterRow);
        }
        return true;
    }


    /**
     * For each field, NULL in any letter case stores an empty string, a blank cell keeps the
     * current value, other text replaces it, and a null cell is ignored.
     */
    private void fillBusinessInfo(EntitlementBean eBean, String business_name,
                                  String business_policy) {
        if (business_name != null) {
            if (business_name.equalsIgnoreCase("NULL")) {
                eBean.setBusinessName("");
            } else if (!business_name.equals("")) {
                eBean.setBusinessName(business_name);
            }
        }

        if (business_policy != null) {
            if (business_policy.equalsIgnoreCase("NULL")) {
                eBean.setBusinessPolicy("");
            } else if (!business_policy.equals("")) {
                eBean.setBusinessPolicy(business_policy);
            }
        }

    }


}
