/*
 * Sets up a two-sheet spreadsheet bulk load whose rows go to the remove-entitlement engine. Sheet
 * 1 lists permissions, each with an activity reference, and sheet 2 describes the activities those
 * references point to. Before any rows are dispatched, beforeStart checks the header of sheet 2
 * and loads the whole sheet into a map keyed by reference. getNextPacket then attaches that same
 * map to every packet, so the engine can resolve each sheet 1 reference without reading the file
 * again.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arc.engine.RemoveEntitlementFromActivityMicroEngine;
import com.jaldefen.pm.scheduler.job.arc.packet.Entitlement2ActivityPacket;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dispatcher for removing entitlements from RPD activities
 */
public class RemoveEntitlementFromActivityDispatcher extends BulkLoadDispatcher {
    /**
     * These are the column header names for both sheets. REFERENCE appears in both and is the key
     * that links a sheet 1 row to its sheet 2 row.
     */
    public static String APPLICATION = "APPLICATION";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String ENTITLEMENT = "PERMISSION";
    public static String ENTITLEMENT_CODE = "PERMISSION_CODE";
    public static String REFERENCE = "ACTIVITY_REF";
    public static String CODE = "CODE";
    public static String ACTIVITY_NAME = "ACTIVITY";
    public static String ENVIRONMENT = "ENVIRONMENT";
    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
        // The engine is handed over as a class name string, so whatever runs the packets creates
        // it from this name.
        return RemoveEntitlementFromActivityMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
        // A new template is built on every call, with sheet 1 columns first and then sheet 2
        // columns, each in its expected header order.
        XLSTemplate template = new XLSTemplate();
        template.createSheet().add(APPLICATION).add(PERMISSION_TYPE).add(ENTITLEMENT).add(ENTITLEMENT_CODE).add(REFERENCE);
        template.createSheet().add(REFERENCE).add(CODE).add(ACTIVITY_NAME).add(ENVIRONMENT);
        return template;
    }

    @Override
    public List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // sheetNumber counts from 1. The pre-decrement turns 1 into index 0 and 2 into index 1,
        // and any other value leaves the list empty.
        switch (sheetNumber) {
            case 1:
                columnName.addAll(getTemplate().get(--sheetNumber).getAll());
                break;
            case 2:
                columnName.addAll(getTemplate().get(--sheetNumber).getAll());
                break;
        }
        return columnName;
    }

    @Override
    protected void beforeStart(XlsUtil xlsUtil) throws Exception {
        ArrayList<String> colSecondSheet = new ArrayList<String>();
        colSecondSheet.add(REFERENCE);
        colSecondSheet.add(CODE);
        colSecondSheet.add(ACTIVITY_NAME);
        colSecondSheet.add(ENVIRONMENT);
        // A bad sheet 2 aborts the whole batch with messages at index -1, because no sheet 1 row
        // can be resolved without it.
        if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)) {
            errorMessages.addMessage("Error during check second sheet: column name is not valid for sheet 2", -1);
            errorMessages.addMessage("The expected column names are: " + colSecondSheet.toString(), -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException();
        } else {
            try {
                readSecondSheet(xlsUtil);
            } catch (Exception e) {
                logger.error(e);
                errorMessages.addMessage("Error. Second sheet is empty.", -1);
                errorMessages.addMessage("Batch execution aborted.", -1);
                throw new BackendException("Second sheet is empty");
            }
        }
        // This comes last so that the base start-up runs only after sheet 2 has passed both
        // checks.
        super.beforeStart(xlsUtil);
    }

    @Override
    public Packet getNextPacket() {
        Packet packet = super.getNextPacket();
        // A null packet from the base class means no rows remain, and it is passed on as null.
        if (packet != null) {
            BulkLoadPacket bp = new BulkLoadPacket(packet, errorMessages, getTemplate());
            Entitlement2ActivityPacket arPacket = new Entitlement2ActivityPacket(bp, secondSheetValue);
            return arPacket;
        }
        return null;
    }

    /**
     * Maps each ACTIVITY_REF value to a map from column name to value for that sheet 2 row. It is
     * filled once and shared by all packets.
     */
    private HashMap<String, HashMap<String, String>> secondSheetValue = null;

    private void readSecondSheet(XlsUtil xlsUtil) throws Exception {
        // Because of the null check, the sheet is read only on the first call.
        if (secondSheetValue == null) {
            secondSheetValue = xlsUtil.readAllSheet(REFERENCE, 2);
        }
    }

    public HashMap<String, HashMap<String, String>> getSecondSheetValues() {
        return secondSheetValue;
    }

}
