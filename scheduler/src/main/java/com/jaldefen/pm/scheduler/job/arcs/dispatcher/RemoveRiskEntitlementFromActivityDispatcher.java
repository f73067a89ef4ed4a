/*
 * Dispatches the same two-sheet workbook layout to the removal engine named by
 * getEngineJobClassName. beforeStart checks the second sheet's headers and loads that sheet once
 * into a nested map before calling the base start, and getNextPacket wraps each base packet in a
 * RiskEntitlement2ActivityPacket that shares this map. Unlike the add dispatcher, it defines no
 * placeholder dependency packet.
 */
package com.jaldefen.pm.scheduler.job.arcs.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arcs.engine.RemoveRiskEntitlementFromActivityMicroEngine;
import com.jaldefen.pm.scheduler.job.arcs.packet.RiskEntitlement2ActivityPacket;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveRiskEntitlementFromActivityDispatcher extends BulkLoadDispatcher {
    /**
     * Header names; ACTIVITY_REF is the column shared by both sheets.
     */
    public static String SAP_SYSTEM="SAP_SYSTEM";
    public static String RISKENTITLEMENT_NAME="SAP_AUTHORIZATION";
    public static String TRANSACTION_NAME="TRANSACTION";
    public static String REFERENCE="ACTIVITY_REF";
    public static String CODE="CODE";
    public static String ACTIVITY_NAME="ACTIVITY";
    public static String ENVIRONMENT="ENVIRONMENT";

    public static XLSTemplate template=new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
        return RemoveRiskEntitlementFromActivityMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
        // Rebuilt on every call; sheet order matters because getTemplate(int) indexes into it.
        XLSTemplate template = new XLSTemplate();
        template.createSheet().add(SAP_SYSTEM).add(RISKENTITLEMENT_NAME).add(TRANSACTION_NAME).add(REFERENCE);
        template.createSheet().add(REFERENCE).add(CODE).add(ACTIVITY_NAME).add(ENVIRONMENT);
        return template;
    }

    @Override
    public List<String> getTemplate(int sheetNumber) {
        List<String> columnName= new ArrayList<String>();
        switch (sheetNumber) {
            case 1:
                --sheetNumber;
                columnName.addAll(getTemplate().get(sheetNumber).getAll());
                return columnName;
            case 2:
                --sheetNumber;
                columnName.addAll(getTemplate().get(sheetNumber).getAll());
                return columnName;
            default:
                return columnName;
        }
    }

    @Override
    protected void beforeStart(XlsUtil xlsUtil) throws Exception {
        ArrayList<String> colSecondSheet = new ArrayList<String>();
        colSecondSheet.add(REFERENCE);
        colSecondSheet.add(CODE);
        colSecondSheet.add(ACTIVITY_NAME);
        colSecondSheet.add(ENVIRONMENT);
        // A header mismatch on sheet 2 records three messages at -1 and throws before any rows are
        // read.
        if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)){
            errorMessages.addMessage("Error during check second sheet: column name is not valid for sheet 2", -1);
            errorMessages.addMessage("The expected column names are: " + colSecondSheet.toString(), -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException();
        }

        // Every read failure, not only an actually empty sheet, is reported as "Second sheet is
        // empty".
        try{
            readSecondSheet(xlsUtil);
        } catch (Exception e) {
            logger.error(e);
            errorMessages.addMessage("Error. Second sheet is empty.", -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException("Second sheet is empty");
        }

        // Called after the map is loaded, so the packets produced by the base class can be wrapped
        // with it.
        super.beforeStart(xlsUtil);
    }

    @Override
    public Packet getNextPacket() {
        Packet packet = super.getNextPacket();
        if (packet != null) {
            // The wrapper takes this dispatcher's error messages and a new template; every packet
            // references the same map.
            BulkLoadPacket bp = new BulkLoadPacket(packet,errorMessages,getTemplate());
            RiskEntitlement2ActivityPacket arPacket = new RiskEntitlement2ActivityPacket(bp,secondSheetValue);
            return arPacket;
        }
        return null;
    }

    private HashMap<String,HashMap<String,String>> secondSheetValue = null;

    private void readSecondSheet(XlsUtil xlsUtil)
            throws Exception {

        // Loads at most once per instance, using ACTIVITY_REF as the key column of sheet 2.
        if (this.secondSheetValue == null) {
            this.secondSheetValue = xlsUtil.readAllSheet(REFERENCE,2);
        }
    }
    public HashMap<String,HashMap<String,String>> getSecondSheetValues(){
        return secondSheetValue;
    }
}
