/*
 * Bulk-loads permission-type risk entitlements for a named system, one spreadsheet row per
 * entitlement. doWork sends every row of a packet through one of two passes: the first deletes any
 * existing entitlement with the row's name and system. The dependency pass validates the row and
 * creates the entitlement, inserting its transaction when missing and optionally attaching one
 * authorization object with one field and its values. secondLoop sets aoFilled and aofieldFilled,
 * and attemptInsert and addAuthObj then read them. attemptInsert records exceptionErrorString
 * before rethrowing, so secondLoop can report it once all three attempts fail.
 */
package com.jaldefen.pm.scheduler.job.arcs.engine;

import com.jaldefen.ccs.backend.dao.ApplicationDAO;
import com.jaldefen.ccs.backend.dao.RiskEntitlementDAO;
import com.jaldefen.ccs.backend.dao.TransactionDAO;
import com.jaldefen.ccs.common.bean.AuthObjBean;
import com.jaldefen.ccs.common.bean.FieldBean;
import com.jaldefen.ccs.common.bean.FieldValueBean;
import com.jaldefen.ccs.common.bean.TransactionBean;
import com.jaldefen.ccs.common.bean.profilerisk.RiskProfileBean;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.InsertRiskEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

public class InsertRiskEntitlementMicroEngine
        extends BulkLoadMicroEngine {
    /**
     * Read from the job properties in doWork and used by both passes to open every connection.
     */
    private String dbUser;

    /**
     * Field value conditions; addAuthObjField stores them as eqCondition codes ANY_FROM 0,
     * NONE_FROM 1, ANY_BUT 2, ALL_INTO 3.
     */
    public enum Conditions {
        ANY_FROM,
        NONE_FROM,
        ANY_BUT,
        ALL_INTO
    }

    /**
     * Combination modes stored as risk condition codes, OR as 0 and AND as 1, both on the
     * entitlement and on the authorization object.
     */
    public enum aoConditions {
        OR,
        AND
    }

    /**
     * Replaced by a new ApplicationDAO for each row in firstLoop and for each attempt in
     * attemptInsert; addAuthObj and addAuthObjField hand it to their RiskEntitlementDAO, so they
     * work on the connection attemptInsert opened.
     */
    private ApplicationDAO dao;
    /**
     * True when the row names an authorization object with an OR or AND field condition; set in
     * secondLoop before attemptInsert reads it.
     */
    private boolean aoFilled;
    /**
     * True when the row also names a field with a valid value condition and a value; decides
     * whether values are parsed and addAuthObjField runs.
     */
    private boolean aofieldFilled;
    /**
     * Message for the last step that failed and rethrew in attemptInsert; cleared in secondLoop
     * before the first attempt and reported only if all three attempts throw.
     */
    private String exceptionErrorString;


    /**
     * Chooses the pass once for the whole packet, then handles rows in order; messages go into the
     * packet's own ErrorMessages, which is also returned.
     */
    public ErrorMessages doWork(Properties properties, Packet packet)
            throws Exception {
        BulkLoadPacket blPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = blPacket.getErrorMessages();
        dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        // Only the presence of the key matters, not its value.
        boolean dependencyPacket = properties.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue()) ? true : false;

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow) packet.getElement(i);

            // the first pass removes existing SAP Authorizations, the dependency pass inserts them
            if (!dependencyPacket) {
                firstLoop(row, errorMessages);
            } else {
                secondLoop(row, errorMessages);
            }
        }

        return errorMessages;
    }

    /**
     * Delete pass: it skips, with no message, the same rows the insert pass rejects with one. For
     * other rows it resolves the system, looks up the entitlement by name, system, type and
     * functionality type, deletes it when found and commits.
     */
    private void firstLoop(BulkRow row, ErrorMessages errorMessages)
            throws BackendException {


        String application = (String) row.get(InsertRiskEntitlementDispatcher.SAP_SYSTEM);
        String name = (String) row.get(InsertRiskEntitlementDispatcher.NAME);
        String trans = (String) row.get("TRANSACTION");

        String aocond = (String) row.get("AO_CONDITION");
        String aobj = (String) row.get("AUTH_OBJ");

        String fieldcond = (String) row.get("AO_FIELD_CONDITION");
        String aofield = (String) row.get("AO_FIELD");

        String valuecond = (String) row.get("AO_FIELD_VALUE_CONDITION");
        String value = (String) row.get("AO_FIELD_VALUE");


        if (name == null || name.equals("")) {
            return;
        }
        if (application == null || application.equals("")) {
            return;
        }
        if (trans == null || trans.equals("")) {
            return;
        }
        // No authorization object is acceptable; with one, the field condition must be OR or AND,
        // and a named field also needs a value condition from Conditions and a value.
        if (aobj == null || aobj.equals("")) {

        } else {
            if (fieldcond == null || fieldcond.equals("")) {
                return;
            } else if (fieldcond.equalsIgnoreCase("OR") || fieldcond.equalsIgnoreCase("AND")) {
                if (aofield == null || aofield.equals("")) {

                } else if (valuecond == null || valuecond.equals("")) {
                    return;
                } else if (!valuecond.equalsIgnoreCase("ANY_FROM") && !valuecond.equalsIgnoreCase("NONE_FROM") &&
                        !valuecond.equalsIgnoreCase("ANY_BUT") && !valuecond.equalsIgnoreCase("ALL_INTO")) {
                    return;
                } else if (value == null || value.equals("")) {
                    return;
                }
            } else {
                return;
            }
        }


        dao = new ApplicationDAO(logger);
        try {
            dao.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");

            ApplicationBean appBean = new ApplicationBean();
            appBean.setName(application);
            try {
                appBean = (ApplicationBean) dao.checkAB(appBean, false);
            } catch (BackendException be) {
                logger.error(be);
                return;
            }
            // A null or non-positive id means the system was not found, and the row is skipped.
            if (appBean.getId() == null || (appBean.getId().longValue() < 1)) {
                appBean = null;
                return;
            }

            RiskProfileBean eBean = new RiskProfileBean();
            eBean.setType(EntitlementType.PERMISSION.getCode());
            eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
            eBean.setName(name);
            eBean.setApplication_id(appBean.getId());

            try {
                eBean = (RiskProfileBean) dao.checkAB(eBean, false);
            } catch (Exception e) {
                logger.error(e);
                return;
            }

            // Nothing is deleted when the lookup returns no positive id; the commit below still
            // runs.
            if (eBean.getId() != null && eBean.getId().longValue() > 0) {
                try {
                    dao.deleteRiskProfile(eBean);
                } catch (Exception e) {
                    logger.error(e);
                    errorMessages.addMessage("Error deleting SAP Authorization [" + name + "].", row.getRowNumber());
                    return;
                }
            }

            // The finally block calls rollback(true) on every path, both after this commit and
            // after the early returns.
            dao.commit();

        } catch (BackendException be) {
            logger.error(be);
            errorMessages.addMessage("Error deleting SAP Authorization [" + name + "].", row.getRowNumber());
        } finally {
            dao.rollback(true);
        }

    }

    /**
     * Insert pass: reports only the first missing or invalid field of a row, sets the two flags,
     * then calls attemptInsert up to three times.
     */
    private void secondLoop(BulkRow row, ErrorMessages errorMessages)
            throws BackendException {
        String application = (String) row.get(InsertRiskEntitlementDispatcher.SAP_SYSTEM);
        String name = (String) row.get(InsertRiskEntitlementDispatcher.NAME);
        String description = (String) row.get(InsertRiskEntitlementDispatcher.DESCRIPTION);
        String trans = (String) row.get("TRANSACTION");
        String trans_desc = (String) row.get("TRANSACTION_DESCRIPTION");

        String aocond = (String) row.get("AO_CONDITION");
        String aobj = (String) row.get("AUTH_OBJ");

        String fieldcond = (String) row.get("AO_FIELD_CONDITION");
        String aofield = (String) row.get("AO_FIELD");

        String valuecond = (String) row.get("AO_FIELD_VALUE_CONDITION");
        String value = (String) row.get("AO_FIELD_VALUE");


        if (name == null || name.equals("")) {
            errorMessages.addMessage("SAP Authorization name missing.", row.getRowNumber());
            return;
        }
        if (application == null || application.equals("")) {
            errorMessages.addMessage("Sap System name missing.", row.getRowNumber());
            return;
        }
        if (trans == null || trans.equals("")) {
            errorMessages.addMessage("Transaction name missing.", row.getRowNumber());
            return;
        }

        // Anything other than OR in any letter case becomes AND; "or" is kept, while "xor" or an
        // empty cell becomes AND.
        if (aocond == null || aocond.equals("") || !aocond.equalsIgnoreCase("OR")) {
            aocond = "AND";
        }

        if (aobj == null || aobj.equals("")) {
            aoFilled = false;
        } else {
            aoFilled = true;
            // An object without a field condition fails the row; an object without a field is
            // allowed, and then only the object is attached.
            if (fieldcond == null || fieldcond.equals("")) {
                aoFilled = false;
                errorMessages.addMessage("AO Condition missing.", row.getRowNumber());
                return;
            } else if (fieldcond.equalsIgnoreCase("OR") || fieldcond.equalsIgnoreCase("AND")) {
                if (aofield == null || aofield.equals("")) {
                    aofieldFilled = false;
                } else {
                    aofieldFilled = true;
                    if (valuecond == null || valuecond.equals("")) {
                        aofieldFilled = false;
                        errorMessages.addMessage("AO Field Condition missing.", row.getRowNumber());
                        return;
                    } else if (!valuecond.equalsIgnoreCase("ANY_FROM") && !valuecond.equalsIgnoreCase("NONE_FROM") &&
                            !valuecond.equalsIgnoreCase("ANY_BUT") && !valuecond.equalsIgnoreCase("ALL_INTO")) {
                        aofieldFilled = false;
                        errorMessages.addMessage("Invalid value AO Field Condition.", row.getRowNumber());
                        return;
                    } else if (value == null || value.equals("")) {
                        aofieldFilled = false;
                        errorMessages.addMessage("AO Field Value missing.", row.getRowNumber());
                        return;
                    }
                }
            } else {
                aoFilled = false;
                errorMessages.addMessage("Invalid value for AO Condition.", row.getRowNumber());
                return;
            }

        }

        // up to three attempts before reporting the last recorded error
        exceptionErrorString = null;
        // Only thrown exceptions cause a retry, and each retry repeats the whole insert on a fresh
        // connection. Lookup problems are reported inside attemptInsert, which then returns
        // normally and ends the row.
        try {
            attemptInsert(row, errorMessages, this.dbUser);
        } catch (Exception e) {
            try {
                attemptInsert(row, errorMessages, this.dbUser);
            } catch (Exception ex) {
                try {
                    attemptInsert(row, errorMessages, this.dbUser);
                } catch (Exception exx) {
                    logger.error(exx);
                    errorMessages.addMessage(exceptionErrorString, row.getRowNumber());
                }
            }
        }

    }

    /**
     * Reads the row again so that each attempt starts clean. It resolves the system, looks up the
     * entitlement, finds or inserts the transaction, then inserts and commits the entitlement.
     * When aoFilled, it re-reads the entitlement and attaches the authorization object. The
     * connection is closed in finally whatever the outcome.
     */
    private void attemptInsert(BulkRow row, ErrorMessages errorMessages, String dbUser)
            throws Exception {

        String application = (String) row.get(InsertRiskEntitlementDispatcher.SAP_SYSTEM);
        String name = (String) row.get(InsertRiskEntitlementDispatcher.NAME);
        String description = (String) row.get(InsertRiskEntitlementDispatcher.DESCRIPTION);
        String trans = (String) row.get("TRANSACTION");
        String trans_desc = (String) row.get("TRANSACTION_DESCRIPTION");

        String aocond = (String) row.get("AO_CONDITION");
        String aobj = (String) row.get("AUTH_OBJ");

        String fieldcond = (String) row.get("AO_FIELD_CONDITION");
        String aofield = (String) row.get("AO_FIELD");

        String valuecond = (String) row.get("AO_FIELD_VALUE_CONDITION");
        String value = (String) row.get("AO_FIELD_VALUE");

        // Same defaulting as in secondLoop, so aocond holds either AND or a string matching OR.
        if (aocond == null || !aocond.equalsIgnoreCase("OR")) {
            aocond = "AND";
        }

        dao = new ApplicationDAO(logger);
        try {
            dao.setConnection(true, this.dbUser, "batch", "BATCH", "AccessRiskControls4Sap");

            ApplicationBean appBean = new ApplicationBean();
            appBean.setName(application);
            try {
                appBean = (ApplicationBean) dao.checkAB(appBean, false);
            } catch (BackendException be) {
                logger.error(be);
                errorMessages.addMessage("Sap System [" + application + "] not unique.", row.getRowNumber());
                return;
            }
            if (appBean.getId() == null || (appBean.getId().longValue() < 1)) {
                errorMessages.addMessage(
                        "Sap System [" + application + "] not found. SAP Authorization [" + name + "] needs an existing Sap System.",
                        row.getRowNumber()
                );
                appBean = null;
                return;
            }

            RiskProfileBean eBean = new RiskProfileBean();
            eBean.setType(EntitlementType.PERMISSION.getCode());
            eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
            eBean.setName(name);
            eBean.setApplication_id(appBean.getId());

            try {
                // The lookup result replaces the prepared bean, which is why the functionality
                // type is set again further down.
                eBean = (RiskProfileBean) dao.checkAB(eBean, false);
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage("SAP Authorization [" + name + "] not unique.", row.getRowNumber());
                return;
            }


            TransactionDAO tDao = new TransactionDAO(logger);
            tDao.setDAO(dao);
            TransactionBean tBean = new TransactionBean();
            tBean.setName(trans);
            tBean.setApplication_id(appBean.getId());
            try {
                tBean = (TransactionBean) tDao.checkAB(tBean, false);
            } catch (BackendException e) {
                logger.error(e);
                errorMessages.addMessage("Transaction [" + trans + "] not unique.", row.getRowNumber());
                return;
            }
            // A transaction that is not found is inserted with the row's description; a failure
            // here sets exceptionErrorString and rethrows, which leads to a retry.
            if (tBean.getId() == null || tBean.getId() < 1) {
                tBean.setDescription(trans_desc);
                try {
                    tBean = tDao.insert(tBean);

                    // Flushed before tBean's name and id are copied into the entitlement.
                    tDao.getCntSQL().cmdHome.getSession().flush();
                } catch (Exception e) {
                    logger.error(e);
                    exceptionErrorString = "Error inserting Transaction [" + trans + "].";
                    throw e;
                }

            }


            eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
            eBean.setDescription(description);
            eBean.setTransaction_name(tBean.getName());
            eBean.setTransaction_id(tBean.getId());

            // Locale.ROOT keeps the upper-casing independent of the default locale, so valueOf is
            // matched against the enum names.
            switch (aoConditions.valueOf(aocond.toUpperCase(Locale.ROOT))) {
                case OR:
                    eBean.setRiskCondition(0L);
                    break;
                case AND:
                    eBean.setRiskCondition(1L);
                    break;
                default:
                    eBean.setRiskCondition(1L);
                    break;
            }

            try {
                // Committed before the authorization object is added, so the entitlement stays
                // stored even if that later step fails.
                dao.insertRiskProfile(eBean);
                dao.getCntSQL().cmdHome.getSession().flush();
                dao.commit();
            } catch (Exception e) {
                logger.error(e);
                exceptionErrorString = "Error inserting SAP Authorization [" + name + "].";
                throw e;
            }

            //insert AuthObject and Field
            if (aoFilled) {
                // Stays empty when the row names no field, and addAuthObj then attaches only the
                // object.
                BeanList<FieldValueBean> fValueList = new BeanList<FieldValueBean>();
                if (aofieldFilled) {
                    try {
                        // A parsing failure adds a message and returns, so it is not retried.
                        fValueList = prepareFieldValue(value, errorMessages, row);
                    } catch (Exception e) {
                        //data format error on csv
                        logger.error(e);
                        errorMessages.addMessage("Error preparing Field values of Auth Object [" + aobj + "].", row.getRowNumber());
                        return;
                    }

                }

                // Looks the entitlement up again by name, system and type, passing true instead of
                // false, so addAuthObj links the object to the bean returned after the commit.
                RiskProfileBean tmp = new RiskProfileBean();
                tmp.setName(eBean.getName());
                tmp.setApplication_id(eBean.getApplication_id());
                tmp.setType(EntitlementType.PERMISSION.getCode());
                try {
                    eBean = (RiskProfileBean) dao.checkAB(tmp, true);
                } catch (Exception e) {
                    logger.error(e);
                    errorMessages.addMessage("SAP Authorization [" + name + "] not unique.", row.getRowNumber());
                    return;
                }
                try {
                    // fieldcond was checked in secondLoop to be OR or AND. A failure here is
                    // reported once and not rethrown, so no retry follows, and the entitlement
                    // committed above remains.
                    addAuthObj(eBean, aobj, aoConditions.valueOf(fieldcond.toUpperCase(Locale.ROOT)), aofield, fValueList, valuecond, appBean, errorMessages, row);
                    dao.commit();
                } catch (Exception e) {
                    logger.error(e);
                    exceptionErrorString = "Error adding AuthObject [" + aobj + "] to SAP Authorization [" + name + "].";
                    errorMessages.addMessage(exceptionErrorString, row.getRowNumber());
                }

                // Runs whether or not the block above failed.
                dao.commit();

            }
        } catch (Exception e) {
            // Rethrown unchanged so secondLoop's retry sees it, while finally still closes the
            // connection.
            throw e;
        } finally {
            try {
                dao.closeConnection();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Splits a comma list into distinct trimmed values, one FieldValueBean each. For example " A,
     * B ,A" is trimmed and split into A, B and A, giving two beans, A and B, in HashSet order
     * rather than input order. An empty segment, as in "a,,b", adds one empty value. A value
     * without a comma becomes a single bean, untrimmed.
     */
    private BeanList<FieldValueBean> prepareFieldValue(String value, ErrorMessages errorMessages, BulkRow row)
            throws Exception {

        BeanList<FieldValueBean> fValueList = new BeanList<FieldValueBean>();
        if (value.contains(",")) {
            String csvList = value;
            HashSet<String> valueSet = new HashSet<String>();
            csvList = csvList.trim();
            char[] chars = csvList.toCharArray();
            String tmpValString = "";
            for (char c : chars) {
                if (c != ',') {
                    tmpValString = tmpValString.concat(String.valueOf(c));
                } else {
                    valueSet.add(tmpValString.trim());
                    tmpValString = "";
                }
            }
            valueSet.add(tmpValString.trim());

            for (String s : valueSet) {
                FieldValueBean fvB = new FieldValueBean();
                fvB.setValue(s);
                fValueList.add(fvB);
            }
        } else {
            FieldValueBean fvB = new FieldValueBean();
            fvB.setValue(value);
            fValueList.add(fvB);
        }
        return fValueList;
    }

    /**
     * Builds the authorization object for the entitlement's system and adds it through a
     * RiskEntitlementDAO sharing this.dao's connection. The add and commit are tried up to three
     * times, with rollback(false) after each failure, and if all fail the exception from the first
     * attempt is thrown. When aofieldFilled, the field is then added with up to three tries,
     * rethrowing the last failure.
     */
    private void addAuthObj(RiskProfileBean riskEntitlement, String authObjName,
                            aoConditions fieldcond, String fieldName, BeanList<FieldValueBean> values,
                            String cond, ApplicationBean appl,
                            ErrorMessages errorMessages, BulkRow row)
            throws Exception {

        RiskEntitlementDAO riskEntDAO = new RiskEntitlementDAO(logger);
        try {
            riskEntDAO.setDAO(this.dao);
            AuthObjBean aoB = new AuthObjBean();
            aoB.setName(authObjName);
            aoB.setApplication_name(appl.getName());
            aoB.setApplication_id(appl.getId());

            // Both aoConditions values are covered, so the object's risk condition is always set.
            switch (fieldcond) {
                case OR:
                    aoB.setRiskCondition(0L);
                    break;
                case AND:
                    aoB.setRiskCondition(1L);
                    break;
            }
            AuthObjBean aoBean = new AuthObjBean();
            try {
                aoBean = riskEntDAO.addAuthObj(aoB, riskEntitlement, true);
                riskEntDAO.commit();
            } catch (Exception e) {
                riskEntDAO.rollback(false);
                try {
                    aoBean = riskEntDAO.addAuthObj(aoB, riskEntitlement, true);
                    riskEntDAO.commit();
                } catch (Exception ex) {
                    riskEntDAO.rollback(false);
                    try {
                        aoBean = riskEntDAO.addAuthObj(aoB, riskEntitlement, true);
                        riskEntDAO.commit();
                    } catch (Exception exx) {
                        throw e;
                    }
                }
            }

            //Insert AuthObj Field
            if (aofieldFilled) {
                try {
                    // cond is the row's value condition, which secondLoop checked against the
                    // Conditions names before aofieldFilled stayed true.
                    addAuthObjField(riskEntitlement, aoBean, fieldName, values, Conditions.valueOf(cond.toUpperCase(Locale.ROOT)), errorMessages, row);
                } catch (Exception e) {
                    try {
                        addAuthObjField(riskEntitlement, aoBean, fieldName, values, Conditions.valueOf(cond.toUpperCase(Locale.ROOT)), errorMessages, row);
                    } catch (Exception ex) {
                        try {
                            addAuthObjField(riskEntitlement, aoBean, fieldName, values, Conditions.valueOf(cond.toUpperCase(Locale.ROOT)), errorMessages, row);
                        } catch (Exception exx) {
                            throw exx;
                        }
                    }

                }
            }

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Maps the value condition to its eqCondition code, for example ANY_BUT to 2. It then inserts
     * the field with its values under the object and the entitlement and commits on the shared
     * connection.
     */
    private void addAuthObjField(RiskProfileBean riskEntitlement, AuthObjBean aoBean, String fieldName,
                                 BeanList<FieldValueBean> values, Conditions cond,
                                 ErrorMessages errorMessages, BulkRow row)
            throws Exception {
        RiskEntitlementDAO riskEntDAO = new RiskEntitlementDAO(logger);
        riskEntDAO.setDAO(this.dao);

        FieldBean fieldBean = new FieldBean();
        fieldBean.setName(fieldName);
        switch (cond) {
            case ANY_FROM:
                fieldBean.setEqCondition(0L);
                break;
            case ALL_INTO:
                fieldBean.setEqCondition(3L);
                break;
            case ANY_BUT:
                fieldBean.setEqCondition(2L);
                break;
            case NONE_FROM:
                fieldBean.setEqCondition(1L);
                break;
        }

        riskEntDAO.insertAuthObjectField(fieldBean, values, aoBean, riskEntitlement);
        riskEntDAO.commit();


    }



}
