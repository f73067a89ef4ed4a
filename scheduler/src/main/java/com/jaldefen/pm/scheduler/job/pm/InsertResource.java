/*
 * Imports a spreadsheet of resources one row at a time. For each row it finds or creates the
 * resource family, then finds or creates the resource type under that family, and finally inserts
 * or updates the resource itself. Sheet 1's columns are given by getTemplate, and processRow
 * receives each row as a map keyed by those column names. Each row opens its own DAO connection
 * and commits only when every step succeeds. The row's outcome is reported through outWrite and
 * errorWrite, and every failure path returns before commit.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.ResourceDAO;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Import batch for sync Resource table.
 *
 */
public class InsertResource extends ABatch {
    /**
     * COPYRIGHT field.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" +
            "5725-T18\n" +
            "(C)Copyright IBM Corp. 2014-2016.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * These are the column headers of sheet 1, and processRow reads row values under exactly these
     * keys.
     */
    private static String NAME = "RESOURCE_NAME";
    private static String TYPE = "RESOURCE_TYPE";
    private static String FAMILY = "RESOURCE_FAMILY";
    private static String ATTR1 = "ATTR1";
    private static String ATTR2 = "ATTR2";

    /**
     * @see ABatch#getErrorFileName()
     */
    protected String getErrorFileName() {
        return "RESOURCE";
    }

    /**
     * @see ABatch#getOutputFileName()
     */
    protected String getOutputFileName() {
        return "RESOURCE";
    }

    /**
     * @see ABatch#getTemplate(int sheetNumber)
     */
    @SuppressWarnings("static-access")
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // Only sheet 1 has a template; any other sheet number gets an empty list.
        switch (sheetNumber) {
        case 1:
            columnName.add(NAME);
            columnName.add(TYPE);
            columnName.add(FAMILY);
            columnName.add(ATTR1);
            columnName.add(ATTR2);
            break;
        default:
            break;
        }
        return columnName;
    }

    /**
     * @see ABatch#processRow(int counterRow, HashMap<java.lang.String,java.lang.String> row, XlsUtil xlsUtil, int iterationNumber)
     */
    @SuppressWarnings({ "unused", "unchecked" })
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
            throws BackendException {
        String name = row.get(NAME);
        String type = row.get(TYPE);
        String family = row.get(FAMILY);
        String attr1 = row.get(ATTR1);
        String attr2 = row.get(ATTR2);

        // The three required fields are checked in this order, and only the first missing one is
        // reported; ATTR1 and ATTR2 may be blank.
        if (name == null || name.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("Resource name missing.", counterRow);
            return;
        }
        if (type == null || type.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("Resource type missing.", counterRow);
            return;
        }
        if (family == null || family.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("Resource family missing.", counterRow);
            return;
        }

        ResourceDAO dao = new ResourceDAO(logger);
        try {
            // A connection is opened for each row, so each row's work is committed or discarded on
            // its own.
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            //check ResourceFamily
            ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
            resFamilyBean.setName(family);
            try {
                // checkAB returns the stored bean when a family with this name exists; a
                // BackendException is reported as a non-unique name and the row is skipped.
                resFamilyBean = (ResourceFamilyBean) dao.checkAB(resFamilyBean, false);
            } catch (BackendException e1) {
                outWrite("Error.", counterRow);
                errorWrite("Resource Family [" + family + "] not unique.", counterRow);
                return;
            }

            // An id that is null or below 1 means no match, so the family is created and the
            // returned bean, which carries the new id, replaces the lookup result.
            if (resFamilyBean.getId() == null || resFamilyBean.getId() < 1) {
                try {
                    resFamilyBean = (ResourceFamilyBean) dao.insertAB(resFamilyBean);
                } catch (BackendException e1) {
                    outWrite("Error.", counterRow);
                    errorWrite("Error inserting Resource Family [" + family + "].", counterRow);
                    return;
                }
            }

            //check ResourceType
            ResourceTypeBean resTypeBean = new ResourceTypeBean();
            resTypeBean.setName(type);
            // The type is looked up within the resolved family, so the same type name under two
            // families gives two distinct types.
            resTypeBean.setResourcefamily_id(resFamilyBean.getId());
            try {
                resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean, false);
            } catch (BackendException e2) {
                outWrite("Error.", counterRow);
                errorWrite("Resource Type [" + type + "] not unique.", counterRow);
                return;
            }

            if (resTypeBean.getId() == null || resTypeBean.getId() < 1) {
                try {
                    // This catch takes any Exception rather than only BackendException, so any
                    // failure of insertResourceType ends the row.
                    resTypeBean = dao.insertResourceType(resTypeBean);
                } catch (Exception e2) {
                    outWrite("Error.", counterRow);
                    errorWrite("Error inserting Resource Type [" + type + "].", counterRow);
                    return;
                }
            }

            //check Resource
            ResourceBean resBean = new ResourceBean();
            resBean.setName(name);
            // Both the ids and the names of the family and type are copied, so the resource lookup
            // and insert refer to the resolved records.
            resBean.setResourcefamily_id(resFamilyBean.getId());
            resBean.setResourcefamily_name(resFamilyBean.getName());
            resBean.setResourcetype_id(resTypeBean.getId());
            resBean.setResourcetype_name(resTypeBean.getName());

            try {
                resBean = (ResourceBean) dao.checkAB(resBean, false);
            } catch (BackendException e2) {
                outWrite("Error.", counterRow);
                errorWrite("Resource [" + name + "] not unique.", counterRow);
                return;
            }

            // A found resource is updated with the bean that checkAB returned; the row's attr1 and
            // attr2 are applied only on the insert path below.
            if (resBean.getId() != null && resBean.getId() >= 1) {
                //update resource
                try {
                    dao.updateResource(resBean);
                    outWrite("Processed.", counterRow);
                } catch (Exception e3) {
                    outWrite("Error.", counterRow);
                    errorWrite("Error updating Resource [" + name + "].", counterRow);
                    return;
                }
            } else {
                resBean.setAttr1(attr1);
                resBean.setAttr2(attr2);
                try {
                    dao.insertResource(resBean);
                    outWrite("Processed.", counterRow);
                } catch (Exception e2) {
                    outWrite("Error.", counterRow);
                    errorWrite("Error inserting Resource [" + name + "].", counterRow);
                    return;
                }
            }

            // This is reached only when every step succeeded, because each earlier failure returns
            // without committing.
            dao.commit();

        } catch (BackendException e) {
            throw e;
        } finally {
            // This runs on every exit, including early returns and after commit, so writes made
            // earlier in a row that later fails, such as a newly inserted family, are not
            // committed by this method.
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
