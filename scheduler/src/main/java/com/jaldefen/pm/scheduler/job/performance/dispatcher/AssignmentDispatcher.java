/*
 * Bulk-loads assignments from a two-sheet workbook. The first sheet has one row per assignment,
 * and the second holds account rows that are linked to an assignment through the shared
 * ASSIGNMENT_REF column. beforeStart, called during init, rejects the file when sheet 2 lacks the
 * expected headers, which makes the inherited init mark the job failed. Each getNextPacket call
 * reads a batch from sheet 1, loads sheet 2 grouped by reference whenever a row has a reference,
 * and returns an AssignmentPacket that combines the two for AssignmentMicroEngine.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.engine.AssignmentMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.packet.AssignmentPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Dispatcher for assignment job.
 *
 */
public class AssignmentDispatcher extends BulkLoadDispatcher {

    /**
     * These header strings name the template columns and also serve as keys when reading a
     * BulkRow, as row.get(REFERENCE) does below.
     */
    public static String MASTER_UID = "MASTER_UID";
    public static String GROUP_CODE = "GROUP_CODE";
    public static String HIERARCHY_NAME = "HIERARCHY_NAME";
    public static String IN_HIER = "IN_HIER";
    public static String DEFAULT = "DEFAULT";
    public static String ALIGN_USERS = "ALIGN_USERS";
    public static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String REFERENCE = "ASSIGNMENT_REF";
    public static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    public static String ACCOUNT_ID = "ACCOUNT_ID";

    public Queue<BulkLoadPacket> queue = new LinkedList<BulkLoadPacket>();

    public static XLSTemplate template = new XLSTemplate();


    /**
     * Method to get engine job class name to access to
     *
     * @return Engine job class name
     */
    @Override
    public String getEngineJobClassName() {
        return AssignmentMicroEngine.class.getName();
    }

    /**
     * Method to get xls file template
     *
     * @return XLSTemplate
     */
    @Override
    public XLSTemplate getTemplate() {
        // Sheet 1 lists fourteen columns ending with ASSIGNMENT_REF; sheet 2 repeats
        // ASSIGNMENT_REF alongside the two account columns, and that shared column is what links
        // the two sheets.
        XLSTemplate template = new XLSTemplate();
        //sheet 1
        template.createSheet().add(MASTER_UID).add(GROUP_CODE).add(HIERARCHY_NAME).add(IN_HIER).add(DEFAULT)
                .add(ALIGN_USERS).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
                .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE)
                .add(ACCOUNT_ID).add(ACCOUNT_CONFIGURATION_NAME).add(REFERENCE);
        //sheet 2
        template.createSheet().add(REFERENCE).add(ACCOUNT_ID).add(ACCOUNT_CONFIGURATION_NAME);
        return template;
    }

    /**
     * method to get template
     *
     * @param sheetNumber 1-based
     * @return list of column names
     */
    @Override
    public List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // Extends the base switch to sheet 2, so getAllTemplate finds Sheet_1 and Sheet_2 and the
        // generated blank workbook gets both header rows; sheet 3 and beyond give an empty list.
        switch (sheetNumber) {
            case 1:
                columnName.addAll(getTemplate().get(--sheetNumber).getAll());// zero-based
                break;
            case 2:
                columnName.addAll(getTemplate().get(--sheetNumber).getAll());// zero-based
                break;
        }
        return columnName;
    }

    @Override
    protected void beforeStart(XlsUtil xlsUtil) throws Exception {
        // These are the same three columns as template sheet 2; init checks only sheet 1 against
        // the template, so sheet 2 is validated here.
        ArrayList<String> colSecondSheet = new ArrayList<>();
        colSecondSheet.add(REFERENCE);
        colSecondSheet.add(ACCOUNT_ID);
        colSecondSheet.add(ACCOUNT_CONFIGURATION_NAME);
        if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)) {
            errorMessages.addMessage("Error during check second sheet: column name is not valid for sheet 2", -1);
            errorMessages.addMessage("The expected column names are: " + colSecondSheet.toString(), -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException();
        }
        // The base hook, which does nothing, is called only after the check passes.
        super.beforeStart(xlsUtil);
    }

    // rows of the second sheet grouped by reference
    private HashMap<String, List<HashMap<String, String>>> packetSecondSheetValue = null;

    private Packet getPacket() {
        List<BulkRow> elements = new ArrayList<>();
        int counter = 0;
        // Uses the same batching as the base getNextPacket: up to getMaxLine rows, with null rows
        // counted but dropped.
        while (this.xlsUtil.hasNextRow() && counter < getMaxLine()) {
            counter++;
            BulkRow row = this.xlsUtil.getNextRow();
            // The reference is read under the sheet-1 column name; a null row, or a row without a
            // reference, leaves the second-sheet map untouched.
            String reference = row != null ? (String) row.get(REFERENCE) : null;
            if (reference != null) {
                if (packetSecondSheetValue == null) {
                    packetSecondSheetValue = new HashMap<String, List<HashMap<String, String>>>();
                }
                try {
                    // For each referenced row the whole of sheet 2 is read again, clustered by
                    // ASSIGNMENT_REF, and the result replaces the map, so after a batch the map
                    // holds whatever the last successful read returned.
                    packetSecondSheetValue = xlsUtil.readAllSheetCluster(REFERENCE, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.logger.error(e);
                    // A failed read is logged and recorded with row -1, naming the reference; the
                    // row is still added to the packet and the previous map is kept.
                    errorMessages.addMessage("Error. Second sheet has no reference for " + reference + ".", -1);
                }
            }
            if (row != null) {
                elements.add(row);
            }
        }
        if (elements.size() > 0) {
            return new BulkLoadPacket(new Packet(elements), errorMessages, getTemplate());
        } else {
            return null;
        }
    }

    /**
     * Method to get next packet.
     *
     * @return next packet
     */
    @Override
    public Packet getNextPacket() {
        // The packet from getPacket is wrapped again with the shared ErrorMessages and a freshly
        // built template, then paired with the current second-sheet map. That map keeps its value
        // across calls and is null until some row carries a reference.
        Packet packet = getPacket();
        if (packet != null) {
            BulkLoadPacket bp = new BulkLoadPacket(packet, errorMessages, getTemplate());
            AssignmentPacket arPacket = new AssignmentPacket(bp, packetSecondSheetValue);
            return arPacket;
        }
        return null;
    }
}
