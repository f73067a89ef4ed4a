/*
 * Imports service attribute lookup entries from sheet 1, one row per entry with a name, a value, a
 * technical value and an optional description. Each row is validated and then checked against the
 * entries already stored under the same name. It is inserted only if neither its value nor its
 * technical value is already in use there. Problems are reported through errorWrite alone, and
 * each row's insert is committed on its own connection.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.rights.RightsDAO;
import com.jaldefen.profilemanager.common.bean.RightsLookupBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Import batch for sync ServiceAttributeLookup table.
 *
 */
public class InsertServiceAttributeLookup extends ABatch {
    /**
     * COPYRIGHT field.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" +
            "5725-T18\n" +
            "(C)Copyright IBM Corp. 2014-2016.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * These are the sheet 1 column keys; DESCRIPTION is the only one processRow allows to be
     * empty.
     */
    private static String NAME = "NAME";
    private static String VALUE = "VALUE";
    private static String TECHNICAL_VALUE = "TECHNICAL_VALUE";
    private static String DESCRIPTION = "DESCRIPTION";

    /**
     * @see ABatch#getErrorFileName()
     */
    protected String getErrorFileName() {
        return "SERVICE_ATTRIBUTE_LOOKUP";
    }

    /**
     * @see ABatch#getOutputFileName()
     */
    protected String getOutputFileName() {
        return "SERVICE_ATTRIBUTE_LOOKUP";
    }

    /**
     * @see ABatch#getTemplate(int sheetNumber)
     */
    @SuppressWarnings("static-access")
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // Only sheet 1 has a template; other sheet numbers yield an empty list.
        switch (sheetNumber) {
        case 1:
            columnName.add(NAME);
            columnName.add(VALUE);
            columnName.add(TECHNICAL_VALUE);
            columnName.add(DESCRIPTION);
            break;
        default:
            break;
        }
        return columnName;
    }

    /**
     * @see ABatch#processRow(int counterRow, HashMap<java.lang.String,java.lang.String> row, XlsUtil xlsUtil, int iterationNumber)
     */
    @SuppressWarnings("unused")
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
            throws BackendException {
        String name = row.get(NAME);
        String value = row.get(VALUE);
        String techValue = row.get(TECHNICAL_VALUE);
        String description = row.get(DESCRIPTION);

        // A missing required field is reported as a warning, and the row is skipped before any
        // connection is opened.
        if (name == null || name.equals("")) {
            errorWrite("Warning. Service Attribute Lookup Name missing.", counterRow);
            return;
        }
        if (value == null || value.equals("")) {
            errorWrite("Warning. Service Attribute Lookup Value missing.", counterRow);
            return;
        }
        if (techValue == null || techValue.equals("")) {
            errorWrite("Warning. Service Attribute Lookup Technical Value missing.", counterRow);
            return;
        }

        RightsDAO dao = new RightsDAO(logger);
        try {
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            BeanList<RightsLookupBean> bl2Find = null;
            try {
                // This loads the entries stored under this name; a lookup failure is reported and
                // the row is skipped rather than the exception being thrown.
                bl2Find = dao.findServiceAttrLookup(name, null);
            } catch (BackendException e) {
                errorWrite("Error finding Service Attribute Lookup with name " + name + ".", counterRow);
                return;
            }

            // A clash on either field rejects the row. With a stored entry holding value "A" and
            // technical value "a", a row with value "A" and technical value "b" is rejected
            // because the values match.
            for (RightsLookupBean rightsLookupBean : bl2Find) {
                if ((rightsLookupBean.getValue() != null && rightsLookupBean.getValue().equals(value))
                        || (rightsLookupBean.getInternalValue() != null && rightsLookupBean.getInternalValue().equals(techValue))) {
                    errorWrite("Warning. Service Attribute Lookup with same value or technical value already exists.",
                            counterRow);
                    return;
                }
            }
            RightsLookupBean rlBean = new RightsLookupBean();
            // The lookup name is stored as the bean's content, and the technical value as its
            // internal value.
            rlBean.setContent(name);
            rlBean.setValue(value);
            rlBean.setInternalValue(techValue);
            rlBean.setDescription(description);

            // insertServiceAttrLookup takes a list, so the single bean is wrapped in one.
            BeanList<RightsLookupBean> bl = new BeanList<RightsLookupBean>();
            bl.add(rlBean);
            dao.insertServiceAttrLookup(bl);

            dao.commit();
        } catch (BackendException e) {
            errorWrite("Error inserting Service Attribute Lookup.", counterRow);
            throw e;
        } finally {
            // This runs after commit and after every early return, and none of those early returns
            // commit.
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
