/*
 * Imports application accesses from the first sheet of a spreadsheet in two passes over the same
 * rows, then runs a per-application cleanup keyed to this run. The first pass validates each row,
 * resolves its application and permission type, and either stamps an existing entitlement's attr4
 * with touchKey or inserts a new stamped one with an optional owner and right. The second pass
 * finds the same entitlement again, publishes it on request and links it under its parent, but
 * only if the parent also carries touchKey. beforeBatch must run first to open the shared openDAO
 * connection and create touchKey and touchedApplications. afterBatch passes each touched
 * application with touchKey to removeUntouched and realignUntouchedHier, then rolls back.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.PersonDAO;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.backend.dao.rights.RightsDAO;
import com.jaldefen.profilemanager.backend.hbean.Person;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InsertExternalRole extends ABatch {


    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n" +
            "5725-T18\n" +
            "(C)Copyright Example Corp. 2014-2016.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * Column headers of sheet 1, also used as the keys for reading each row map.
     */
    private static String NAME = "NAME";
    private static String CODE = "CODE";
    private static String DESCRIPTION = "DESCRIPTION";
    private static String TYPE = "TYPE";
    private static String PERMISSION_TYPE = "PERMISSION_TYPE";
    private static String APPLICATION = "APPLICATION";
    private static String EXTERNAL_REF = "EXTERNAL_REF";
    private static String FULFILLMENT = "FULFILLMENT";
    private static String PUBLISH = "PUBLISH";

    private static String PARENT_NAME = "PARENT_NAME";
    private static String PARENT_CODE = "PARENT_CODE";
    private static String PARENT_TYPE = "PARENT_TYPE";
    private static String PARENT_PERMISSION_TYPE = "PARENT_PERMISSION_TYPE";
    private static String PARENT_APPLICATION = "PARENT_APPLICATION";

    private static String RIGHT_NAME = "RIGHT_NAME";
    private static String RIGHT_CONTENT = "RIGHT_CONTENT";
    private static String RIGHT_MV = "RIGHT_MV";
    private static String RIGHT_REQUIRED = "RIGHT_REQUIRED";
    private static String RIGHT_DEFAULT_VALUE = "RIGHT_DEFAULT_VALUE";

    private static String OWNER_CODE = "OWNER_CODE";

    /**
     * Shared connection: every ExternalRoleDAO built here is given it through setDAO, so all
     * lookups, inserts and commits of both passes and the cleanup run on this one connection.
     */
    private PersonDAO openDAO;

    /**
     * Stamp written into attr4 of each entitlement a first-pass row inserts or matches. The second
     * pass requires it on a parent, and the cleanup receives it together with each application id.
     */
    private String touchKey;

    /**
     * Ids of applications with at least one stamped entitlement; being a set, an application named
     * on many rows is cleaned only once.
     */
    private Set<Long> touchedApplications;

    @Override
    protected String getErrorFileName() {
        return "INSERT_EXTERNAL_ROLE";
    }

    @Override
    protected String getOutputFileName() {
        return "INSERT_EXTERNAL_ROLE";
    }

    @Override
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();

        // Only sheet 1 has a column layout; any other sheet number gets an empty list.
        switch (sheetNumber) {
            case 1:
                columnName.add(NAME);
                columnName.add(CODE);
                columnName.add(DESCRIPTION);
                columnName.add(TYPE);
                columnName.add(PERMISSION_TYPE);
                columnName.add(APPLICATION);
                columnName.add(EXTERNAL_REF);
                columnName.add(FULFILLMENT);
                columnName.add(PUBLISH);

                columnName.add(PARENT_NAME);
                columnName.add(PARENT_CODE);
                columnName.add(PARENT_TYPE);
                columnName.add(PARENT_PERMISSION_TYPE);
                columnName.add(PARENT_APPLICATION);

                columnName.add(OWNER_CODE);

                columnName.add(RIGHT_NAME);
                columnName.add(RIGHT_CONTENT);
                columnName.add(RIGHT_MV);
                columnName.add(RIGHT_REQUIRED);
                columnName.add(RIGHT_DEFAULT_VALUE);
                break;

            default:
                break;
        }
        return columnName;
    }

    @Override
    protected int getTotalIterationNumber() {
        // processRow sends iteration 1 to firstCicle and every other iteration to secondCicle. The
        // parent link in secondCicle requires the parent's attr4 to hold touchKey, and only
        // firstCicle writes it.
        return 2;
    }

    @Override
    protected void processRow(int counterRow,
                              HashMap<String, String> row, XlsUtil xlsUtil,
                              int iterationNumber) throws BackendException {

        if (iterationNumber == 1)
            firstCicle(counterRow, row, xlsUtil);
        else
            secondCicle(counterRow, row, xlsUtil);
    }

    @Override
    protected void beforeBatch(Long operation, String file, XlsUtil xlsUtil)
            throws Exception {

        // The connection, touchKey and the touched set are created before delegating to
        // super.beforeBatch, so they exist before any row is processed.
        openDAO = new PersonDAO(logger);
        openDAO.setConnection(true, this.dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
        touchKey = String.valueOf(System.currentTimeMillis());
        touchedApplications = new HashSet<Long>();
        super.beforeBatch(operation, file, xlsUtil);
    }

    @Override
    protected void afterBatch() throws BackendException {
        // cleanUntouched commits its own work first, so the rollback that follows only discards
        // what is still uncommitted on the shared connection.
        cleanUntouched();
        openDAO.rollback(true);
        super.afterBatch();
    }

    private void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil)
            throws BackendException {

        String name = row.get(NAME);
        String code = row.get(CODE);
        String description = row.get(DESCRIPTION);
        String type = row.get(TYPE);
        String permission_type = row.get(PERMISSION_TYPE);
        String application = row.get(APPLICATION);
        String external_ref = row.get(EXTERNAL_REF);
        String fulfillment = row.get(FULFILLMENT);

        String rightName = row.get(RIGHT_NAME);
        String rightContent = row.get(RIGHT_CONTENT);
        // An empty RIGHT_CONTENT becomes null so addRight sets the right's lookup flag to 0
        // instead of 1.
        if (rightContent != null && rightContent.equals("")) rightContent = null;
        // RIGHT_MV and RIGHT_REQUIRED accept TRUE in any case, while FULFILLMENT below needs
        // exactly "TRUE"; "true" leaves the access unfulfilled.
        boolean isRightMultiValue = row.get(RIGHT_MV) != null && row.get(RIGHT_MV).equalsIgnoreCase("TRUE");
        boolean isRightRequired = row.get(RIGHT_REQUIRED) != null && row.get(RIGHT_REQUIRED).equalsIgnoreCase("TRUE");

        String owner_code = row.get(OWNER_CODE);

        String rightDefaultVal = row.get(RIGHT_DEFAULT_VALUE);


        Boolean isFulfilled = Boolean.FALSE;
        if (fulfillment != null && fulfillment.equals("TRUE"))
            isFulfilled = Boolean.TRUE;

        // formalChecks writes its own error on iteration 1, so the row can simply be dropped here.
        if (!formalChecks("Child", name, code, type, application, counterRow, 1))
            return;


        ExternalRoleDAO dao = new ExternalRoleDAO(logger);

        try {
            /* ============================== */
	    /* controllo tipo valido          */
            /* ============================== */
            Long typeLong = getExternalType(type);

            // formalChecks has already rejected an unparsable type. getExternalType only returns 1
            // or a code of -1 or below, and both pass the "< 2" and "!= 0" tests, so any row
            // reaching this point with an empty PERMISSION_TYPE is rejected.
            if (typeLong == null) {
                return;
            } else if (typeLong < 2L
                    && typeLong.longValue() != 0L
                    && (permission_type == null || permission_type.equals(""))) {
                errorWrite("Error. Permission_Type field empty. "
                                + "Application Access [" + name
                                + "] needs the Permission_Type.",
                        counterRow);
                return;
            }

            // Without this the DAO would not use the batch connection opened in beforeBatch.
            dao.setDAO(openDAO);

            /* =============================== */
	    /* controllo applicazione          */
            /* =============================== */
            ApplicationBean appBean = new ApplicationBean();
            appBean.setName(application);

            // checkAB looks the bean up by the fields set on it. A BackendException is reported as
            // more than one match, and a result whose id is null or below 1 as no match.
            try {
                appBean = (ApplicationBean) dao.checkAB(appBean, false);
            } catch (BackendException e) {
                errorWrite("Application [" + application + "] not unique.", counterRow);
                return;
            }

            if (appBean.getId() == null || appBean.getId() < 1) {
                errorWrite("Application [" + application + "] not found. Application Access [" + name + "] needs a valid application.",
                        counterRow);
                appBean = null;
                return;
            } else if (appBean.getAdministrative() != null && appBean.getAdministrative() == 1) {
                errorWrite("Application [" + application + "] is administrative. Application Access [" + name + "] needs a valid application.",
                        counterRow);
                return;
            }

            EntitlementBean eBean = new EntitlementBean();

            /* ====================================== */
	    /* controllo esistenza tipoProfilo        */
            /* ====================================== */
            eBean.setApplication_name(appBean.getName());

            // The permission type is optional. When given, checkProfileType finds it for the
            // application or creates it, and its id then narrows the entitlement lookups below.
            if (permission_type != null && !permission_type.equals("")) {
                FunctionalityTypeBean fTypeBean = null;
                try {
                    fTypeBean = checkProfileType(permission_type, application, dao, counterRow);
                } catch (BackendException e) {
                    errorWrite("Error checking Profile Type for Application Access ["
                                    + name
                                    + "] Type ["
                                    + type
                                    + "] .",
                            counterRow);
                    return;
                }
                if (fTypeBean != null)
                    eBean.setFunctionalityType_id(fTypeBean.getId());
            }

            eBean.setType(typeLong);

            /*
             * =============================================================
			 * se e` stato passato external_ref ed esiste gia` un Application Access con quel riferimento,
			 * non procedere oltre (segnalando se il nome e` diverso)
			 * altrimenti cercare Application Access con lo stesso nome e tipo:
			 * se esiste lo si marca come "touched", altrimenti lo si inserisce.
			 * =================================
			 */
            if (external_ref != null && !external_ref.equals("")) {
                // Lookup by external reference comes first, so a row whose reference already
                // exists never creates a second entitlement, even under a new name.
                eBean.setExternalRef(external_ref);
                try {
                    eBean = (EntitlementBean) dao.checkAB(eBean, false);
                } catch (Exception e) {
                    logger.error(e);
                    errorWrite("Error: Application Access with External Ref [" + external_ref + "] not unique.", counterRow);
                    return;
                }

                // Found by reference: a matching name only stamps it and records the application,
                // without adding a right. A different name is an error and nothing is stamped.
                // Both cases end the row.
                if (eBean.getId() != null && eBean.getId() > 0) {
                    if (!name.equals(eBean.getName()))
                        errorWrite("Application Access with External Ref [" + external_ref + "] already exists with name [" + eBean.getName() + "].",
                                counterRow);
                    else {
                        // imposto l'attr4 come "touched"
                        eBean.setAttr4(touchKey);
                        dao.updateTouchAttr(eBean);
                        touchedApplications.add(appBean.getId());
                    }
                    return;
                } else eBean.setExternalRef(null);
            }

            // Lookup by name combined with application, type and, when set, functionality type id.
            eBean.setName(name);

            try {
                eBean = (EntitlementBean) dao.checkAB(eBean, false);
            } catch (Exception e) {
                logger.error(e);
                errorWrite("Error: Application Access [" + name + "] not unique.", counterRow);
                return;
            }

            // An existing entitlement is stamped, its application recorded, and its right added or
            // updated. This path returns without calling commit.
            if (eBean.getId() != null && eBean.getId() > 0) {

                //entitlement gia' esistente:
                // imposto l'attr4 come "touched"
                eBean.setAttr4(touchKey);
                // aggiorno attr4
                dao.updateTouchAttr(eBean);
                //imposto l'id dell'applicazione come touched per successive rimozioni
                touchedApplications.add(appBean.getId());

                addRight(eBean, rightName, rightContent, isRightMultiValue, isRightRequired, rightDefaultVal, dao, counterRow);
                return;
            }

            /* =================================================== */
	    /* il Code non deve essere gia` in uso                 */
            /* =================================================== */
            if (code != null && !code.equals("")) {
                EntitlementBean ent2Check = new EntitlementBean();
                ent2Check.setCode(code);
                try {
                    ent2Check = (EntitlementBean) dao.checkAB(ent2Check, false);
                } catch (Exception e) {
                    logger.error(e);
                    errorWrite("Application Access [" + code + "] not unique.", counterRow);
                    return;
                }

                if (ent2Check.getId() != null && ent2Check.getId() > 0) {
                    errorWrite("Another Role with code " + code + " already in use.",
                            counterRow);
                    return;
                }

                eBean.setCode(code);
            }

            if (external_ref != null && !external_ref.equals(""))
                eBean.setExternalRef(external_ref);

            if (description != null && !description.equals(""))
                eBean.setDescription(description);

            eBean.setFulFilled(isFulfilled);

            // A missing or failing owner only writes a warning; the insert still goes ahead
            // without an owner.
            setOwnerCode(dao, eBean, owner_code, counterRow);

            // The entitlement's required flag mirrors the row's RIGHT_REQUIRED value.
            eBean.setRequired(isRightRequired ? 1L : 0L);

            try {
                //imposto l'attr4 come "touched"
                eBean.setAttr4(touchKey);
                // attr4 is set before the insert so the new entitlement is already stamped and
                // survives the cleanup.
                dao.insertExternalRole(eBean);
                //imposto l'id dell'applicazione come touched per successive rimozioni
                touchedApplications.add(appBean.getId());

                addRight(eBean, rightName, rightContent, isRightMultiValue, isRightRequired, rightDefaultVal, dao, counterRow);
            } catch (BackendException e) {
                errorWrite("Error inserting Application Access [" + name + "] Type [" + type + "] .",
                        counterRow);
                return;
            }
            // Reached only after a successful insert.
            dao.commit();
        } catch (BackendException be) {
            throw be;

        } finally {
            // The session is cleared on every 100th row (100, 200, …); row 0 is excluded by the ">
            // 0" test.
            if (counterRow > 0 && counterRow % 100 == 0)
                dao.getCntSQL().cmdHome.getSession().clear();
        }

    }

    /**
     * Adds or updates one right on the entitlement through insertOrUpdateRight, with RightsDAO
     * sharing the caller's connection. Rights are only attached when the type equals the
     * PERMISSION code; other types get a warning. A required right without a default value is
     * skipped with a warning rather than created empty. lookup is 1 when content is given,
     * multiple and required are 1 or 0 from the flags, and the default goes into value.
     */
    private void addRight(EntitlementBean entBean, String rightName, String content, boolean isMultiValue, boolean isRequired, String rightDefVal, DAO dao, int counterRow) throws BackendException {
        if (rightName == null)
            return;

        if (entBean.getType() != EntitlementType.PERMISSION.getCode()) {
            errorWrite("[WARNING] At the moment we only support rights on PERMISSION type. Rights assignment Skipped for EXTERNAL_ROLE",
                    counterRow);
            return;
        }

        // controllo di coerenza, non inserisco il right del permission se e' obbligatorio ma non ha defaultValue,
        // lo segnalo in output
        if (isRequired && (rightDefVal == null || rightDefVal.isEmpty())) {
            errorWrite("[WARNING] Permission inserted but the right" + rightName + " is not created because is required and the default value is missing", counterRow);
            return;
        }

        RightsDAO rDao = new RightsDAO(logger);
        rDao.setDAO(dao);

        @SuppressWarnings("unchecked")
        BeanList<ServiceAttributeBean> bl = new BeanList();
        ServiceAttributeBean sab = new ServiceAttributeBean();
        sab.setName(rightName);
        sab.setContent(content);
        sab.setLookup((content != null ? 1L : 0L));
        sab.setMultiple((isMultiValue ? 1L : 0L));
        sab.setRequired((isRequired ? 1L : 0L));
        sab.setValue(rightDefVal);
        bl.add(sab);

        rDao.insertOrUpdateRight(bl, entBean);
    }


    /**
     * Second pass over the same rows. It repeats the first pass's checks silently, since their
     * errors were already written, then handles publishing and the parent link for an entitlement
     * the first pass inserted or matched.
     */
    private void secondCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil)
            throws BackendException {

        String name = row.get(NAME);
        String code = row.get(CODE);
        String type = row.get(TYPE);
        String application = row.get(APPLICATION);
        String permission_type = row.get(PERMISSION_TYPE);

        String parent_name = row.get(PARENT_NAME);
        String parent_code = row.get(PARENT_CODE);
        String parent_type = row.get(PARENT_TYPE);
        String parent_permission_type = row.get(PARENT_PERMISSION_TYPE);
        String parent_application = row.get(PARENT_APPLICATION);

        String publish = row.get(PUBLISH);
        Integer published = 0;


        // Iteration 2 makes formalChecks return false without writing, so failing rows produce no
        // duplicate errors.
        if (!formalChecks("Child", name, code, type, application, counterRow, 2))
            return;

        ExternalRoleDAO dao = new ExternalRoleDAO(logger);

        try {
            /* ============================== */
	    /* controllo tipo valido          */
            /* ============================== */
            Long typeLong = getExternalType(type);

            if (typeLong == null) {
                return;
            } else if (typeLong < 2L
                    && typeLong.longValue() != 0L
                    && (permission_type == null || permission_type.equals(""))) {
                return;
            }

            dao.setDAO(openDAO);

            /* ================================ */
	    /* controllo applicazione          */
            /* ================================ */
            ApplicationBean appBean = new ApplicationBean();
            appBean.setName(application);

            try {
                appBean = (ApplicationBean) dao.checkAB(appBean, false);
            } catch (BackendException e) {
                return;
            }

            if (appBean.getId() == null || appBean.getId() < 1) {
                return;
            } else if (appBean.getAdministrative() != null && appBean.getAdministrative() == 1) {
                return;
            }

            EntitlementBean eBean = new EntitlementBean();
            eBean.setApplication_name(appBean.getName());
            // Here the functionality type is matched by name. It exists because checkProfileType
            // created any missing one in the first pass.
            if (permission_type != null && !permission_type.equals(""))
                eBean.setFunctionalityType_name(permission_type);

            eBean.setName(name);
            eBean.setType(typeLong);

            try {
                eBean = (EntitlementBean) dao.checkAB(eBean, false);
            } catch (BackendException e) {
                errorWrite("Application Access [" + name + "] not unique.", counterRow);
                return;
            }

            // Every branch below needs the child entitlement; if it is not found, the else at the
            // end writes the only error for this row.
            if (eBean.getId() != null && eBean.getId() >= 1) {

                // PUBLISH must be exactly "TRUE", and only fulfilled entitlements are published. A
                // publish failure is only a warning, and the parent link is still processed.
                if (publish != null && publish.equals("TRUE")) {
                    if (eBean.isFulFilled() != null && eBean.isFulFilled()) {
                        published = 1;
                        eBean.setPublished(published);

                        try {
                            EntitlementDAO eDao = new EntitlementDAO(logger);
                            eDao.setDAO(dao);
                            eDao.publishEntitlement(eBean, "batch");
                            dao.commit();
                        } catch (BackendException e) {
                            errorWrite("Warning: Error publishing application access [" + name + "].", counterRow);
                        }
                    } else {
                        errorWrite("Warning: Cannot publish application access. Publish field cannot be true if application access is not fulfilled.",
                                counterRow);
                    }
                }

                // A row is treated as hierarchical when either the parent name or the parent code
                // is filled in.
                boolean inHier = true;
                if (((parent_name == null || parent_name.equals("")))
                        && ((parent_code == null || parent_code.equals(""))))
                    inHier = false;

                if (inHier) {

                    // Passing iteration 1 makes parent errors visible even in this pass. With
                    // refer "Parent" the name check is skipped, so a parent given only by code
                    // passes.
                    if (!formalChecks("Parent", parent_name, parent_code, parent_type, parent_application, counterRow, 1))
                        return;

                    // check sulla parentela
                    Long typeParentLong = getExternalType(parent_type);

                    if (typeParentLong == null) {
                        return;
                    } else if (typeParentLong < 2L
                            && typeParentLong.longValue() != 0L
                            && (parent_permission_type == null || parent_permission_type.equals(""))) {
                        errorWrite("Error. Permission_Type field empty. "
                                        + "Application Access [" + parent_name
                                        + "] " + parent_code + " needs the Permission_Type.",
                                counterRow);
                        return;
                    }

                    // A child type below its parent's type is rejected, e.g. child -1 under parent
                    // 1. Equal types pass only when the parent code is at most the EXTERNAL_ROLE
                    // code.
                    if (typeLong < typeParentLong) {
                        errorWrite("Error: invalid child type and parent type hierarchy.", counterRow);
                        return;
                    } else if (typeParentLong > EntitlementType.EXTERNAL_ROLE.getCode()
                            && typeLong.longValue() == typeParentLong.longValue()) {
                        errorWrite("Error: invalid child type and parent type hierarchy.", counterRow);
                        return;
                    }


                    /* ================================ */
		    /* controllo applicazione del parent
		    /* ================================ */
                    ApplicationBean appParentBean = new ApplicationBean();
                    // Unlike the child's application, the parent's application is not checked for
                    // the administrative flag.
                    appParentBean.setName(parent_application);

                    try {
                        appParentBean = (ApplicationBean) dao.checkAB(appParentBean, false);
                    } catch (BackendException e) {
                        errorWrite("Application [" + parent_application + "] not unique.", counterRow);
                        return;
                    }

                    if (appParentBean.getId() == null || appParentBean.getId() < 1) {
                        errorWrite("Application [" + parent_application + "] not found. Parent Application Access [" + parent_name + "] " + parent_code + " needs a valid application.",
                                counterRow);
                        appParentBean = null;
                        return;
                    }

                    EntitlementBean eParentBean = new EntitlementBean();
                    eParentBean.setApplication_name(appParentBean.getName());
                    if (parent_permission_type != null && !parent_permission_type.equals(""))
                        eParentBean.setFunctionalityType_name(parent_permission_type);

                    // The parent code, when present, takes precedence over the parent name as the
                    // lookup key.
                    if (parent_code != null && !parent_code.equals(""))
                        eParentBean.setCode(parent_code);
                    else
                        eParentBean.setName(parent_name);

                    eParentBean.setType(typeParentLong);

                    try {
                        eParentBean = (EntitlementBean) dao.checkAB(eParentBean, false);
                    } catch (BackendException e) {
                        errorWrite("Parent Application Access [" + parent_name + "] " + parent_code + " not unique.", counterRow);
                        return;
                    }

                    if (eParentBean.getId() == null || eParentBean.getId() < 1) {
                        errorWrite("Parent Application Access [" + parent_name + "] " + parent_code + " Type [" + parent_type + "] not found.",
                                counterRow);
                        return;
                    }

                    //il parent deve essere stato marcato come "touched" in questo batch,
                    //altrimenti non si crea la relazione

                    String touchedAttr = eParentBean.getAttr4();

                    if (touchedAttr == null || !touchedAttr.equals(touchKey)) {
                        logger.info("Parent application access " + eParentBean.getName() + " exists but it is not present in any row");
                        return;
                    }

                    /* la relazione dovra' essere parent - child */
                    BeanList<EntitlementBean> listChild = new BeanList<EntitlementBean>();
                    listChild.add(eBean);

                    // Linking an entitlement to itself is refused.
                    if (eBean.getId().equals(eParentBean.getId())) {
                        errorWrite("An Application Access cannot be added as child of itself.", counterRow);
                        return;
                    }

                    try {
                        dao.addExtRoleChild(listChild, eParentBean);
                    } catch (BackendException e1) {
                        errorWrite("Error adding [" + name + "] as child of [" + parent_name + "].",
                                counterRow);
                        return;
                    }

                    dao.commit();
                }
            } else {
                errorWrite("Application Access [" + name + "] Type [" + type + "]  not found.",
                        counterRow);
                return;
            }
            dao.commit();

        } catch (BackendException e) {
            throw e;
        } finally {
            if (counterRow > 0 && counterRow % 100 == 0)
                dao.getCntSQL().cmdHome.getSession().clear();
        }
    }

    /**
     * Resolves a type first by name through EntitlementType.get, then by parsing it as a number.
     * For example "1", if not a name, parses to 1 and resolves by code. Only code 1 or codes of -1
     * and below are returned; a code such as 0 or 2 yields null, as do unparsable text and unknown
     * codes.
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

        if ((eType.getCode().longValue() != 1L)
                && (eType.getCode() > -1L)) {
            return null;
        }

        return eType.getCode();
    }

    /**
     * Checks in order: name (only when refer is "Child"), type present, type accepted by
     * getExternalType, application present. It stops at the first failure and returns false.
     * Messages are written only when iterationNumber is 1.
     */
    private boolean formalChecks(String refer, String entName, String entCode, String entType, String application, int counterRow, int iterationNumber) {

        // formal checks:
        // Controllo se i campi essenziali siano compilati
        if (!(entName == null || entName.equals("")) ||
                !(refer.equalsIgnoreCase("Child"))) {
            // Controllo se sia presente il tipo dell'Application Access
            if (entType == null || entType.equals("")) {
                if (iterationNumber == 1)
                    errorWrite(refer + " Application Access Type missing.",
                            counterRow);
                return false;
            } else {
                // Controllo se il tipo sia ammesso
                Long longType = getExternalType(entType);

                if (longType == null) {
                    if (iterationNumber == 1)
                        errorWrite(refer+ " Application Access type MALFORMED: " + entType + " is not a valid Type.",
                                counterRow);
                    return false;
                }

                // Controllo se sia presente l'applicazione a cui appartiene l'External Role
                if (application == null || application.equals("")) {
                    if (iterationNumber == 1)
                        errorWrite("Error. Application missing.", counterRow);
                    return false;
                }
            }
        } else {
            if (iterationNumber == 1)
                errorWrite(refer + " Application Access Name missing.",
                        counterRow);
            return false;
        }

        return true;
    }

    /**
     * Finds the functionality type by name and application, and inserts it through ApplicationDAO
     * when no match has an id of 1 or more. On either failure it writes its own error and
     * rethrows, and the caller in firstCicle then writes a second error line for the same row.
     */
    private FunctionalityTypeBean checkProfileType(String permissionType, String application, ExternalRoleDAO dao, int counterRow) throws BackendException {
        FunctionalityTypeBean fType = new FunctionalityTypeBean();
        fType.setName(permissionType);
        fType.setApplication_name(application);

        try {
            fType = (FunctionalityTypeBean) dao.checkAB(fType, false);
        } catch (BackendException e) {
            errorWrite("Permission Type " + permissionType + " [" + application + "] not unique.", counterRow);
            throw e;
        }

        if (fType.getId() == null || fType.getId() < 1) {
            try {
                ApplicationDAO aDao = new ApplicationDAO(logger);
                aDao.setDAO(dao);
                fType = aDao.insertFunctionalityType(fType);
            } catch (BackendException e1) {
                errorWrite("Error inserting Permission Type ["
                                + permissionType + "].",
                        counterRow);
                throw e1;
            }
        }
        return fType;
    }

    /**
     * Attaches the owner's code and id to the entitlement when a person with owner_code is found,
     * judged by a non-null key. An unknown code or a DBMSException only writes a warning and
     * leaves the owner unset.
     */
    private void setOwnerCode(ExternalRoleDAO dao, EntitlementBean eBean,
                              String owner_code, int counterRow)
            throws DBMSException {

        if (owner_code != null && !owner_code.equals("")) {
            Person p = new Person();
            p.setCode(owner_code);
            try {

                p = (Person) dao.getCntSQL().cmdHome.checkID(p, false);

                if (p.getKey() != null) {
                    eBean.setPerson_code(p.getCode());
                    eBean.setPerson_id(p.getId());
                } else {
                    errorWrite("Warning. Owner with code " + owner_code +
                                    " does not exist.",
                            counterRow);
                }
            } catch (DBMSException e) {
                errorWrite("Warning. Error inserting owner code.", counterRow);
                logger.error(e);
            }

        }
    }

    /**
     * Visits only applications recorded during the first pass, so applications absent from the
     * file are never passed to removeUntouched or realignUntouchedHier.
     */
    private void cleanUntouched() throws BackendException {
        ExternalRoleDAO dao = new ExternalRoleDAO(logger);
        dao.setDAO(openDAO);

        for (Long appId : touchedApplications) {
            dao.removeUntouched(appId, touchKey);
            dao.realignUntouchedHier(appId, touchKey);
        }
        // A commit failure is only printed to the error stream, not rethrown, so afterBatch still
        // goes on to its rollback.
        try {
            dao.commit();
        } catch (DBMSException e) {
            e.printStackTrace();
        }

    }

}
