/*
 * Dispatches a two-sheet workbook to the add engine named by getEngineJobClassName. beforeStart
 * checks the second sheet's headers, loads that sheet once into a nested map, builds one
 * placeholder dependency packet holding the map, and then hands off to the base class.
 * getNextPacket wraps every packet from the base class in a RiskEntitlement2ActivityPacket that
 * shares the same map. Because the map is only filled in beforeStart, packets handed out before
 * that call carry a null map.
 */
package com.jaldefen.pm.scheduler.job.arcs.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arcs.engine.AddRiskEntitlement2ActivityMicroEngine;
import com.jaldefen.pm.scheduler.job.arcs.packet.RiskEntitlement2ActivityPacket;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddRiskEntitlement2ActivityDispatcher extends BulkLoadDispatcher {
    /**
     * Column header names; REFERENCE is the one column that appears on both sheets.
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
        return AddRiskEntitlement2ActivityMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
        // A new template is built on every call: first sheet SAP_SYSTEM, SAP_AUTHORIZATION,
        // TRANSACTION, ACTIVITY_REF; second sheet ACTIVITY_REF, CODE, ACTIVITY, ENVIRONMENT.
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
        // The headers are checked before any rows are read; on a mismatch, three messages are
        // recorded at position -1 and the batch stops.
        if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)){
            errorMessages.addMessage("Error during check second sheet: column name is not valid for sheet 2", -1);
            errorMessages.addMessage("The expected column names are: " + colSecondSheet.toString(), -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException();
        }
        // Any exception from the read is logged and reported as an empty second sheet, whatever
        // its actual cause.
        try{
            readSecondSheet(xlsUtil);
        } catch (Exception e) {
            logger.error(e);
            errorMessages.addMessage("Error. Second sheet is empty.", -1);
            errorMessages.addMessage("Batch execution aborted.", -1);
            throw new BackendException("Second sheet is empty");
        }

        // single placeholder packet carrying the second sheet data for the dependency cycle
        packagesFor2ndCicle = new ArrayList<Packet>();
        // The placeholder packet has a single row, "Alignment", and this dispatcher's freshly
        // built template.
        ArrayList<String> fake = new ArrayList<String>();
        fake.add("Alignment");
        BulkLoadPacket bp = new BulkLoadPacket(new Packet(fake),errorMessages,getTemplate());
        RiskEntitlement2ActivityPacket h2ndPacket = new RiskEntitlement2ActivityPacket(bp,secondSheetValue);
        packagesFor2ndCicle.add(h2ndPacket);

        // The base start runs last, so the map and the dependency packet already exist when the
        // first-sheet packets begin to flow.
        super.beforeStart(xlsUtil);
    }

    @Override
    public Packet getNextPacket() {
        Packet packet = super.getNextPacket();
        if (packet != null) {
            // Every packet is rewrapped with this dispatcher's error messages and a new template,
            // and all of them share the one second-sheet map instance.
            BulkLoadPacket bp = new BulkLoadPacket(packet,errorMessages,getTemplate());
            RiskEntitlement2ActivityPacket arPacket = new RiskEntitlement2ActivityPacket(bp,secondSheetValue);
            return arPacket;
        }
        return null;
    }

    private HashMap<String, HashMap<String, String>> secondSheetValue = null;
    /**
     * The null check makes the read happen at most once per dispatcher instance; later calls keep
     * the first map.
     */
    private void readSecondSheet(XlsUtil xlsUtil)
            throws Exception {

        if (this.secondSheetValue == null) {
            // XlsUtil reads sheet 2 with the ACTIVITY_REF column passed as the key.
            this.secondSheetValue = xlsUtil.readAllSheet(REFERENCE,2);
        }
    }
    public HashMap<String,HashMap<String,String>> getSecondSheetValues(){
        return secondSheetValue;
    }

    private ArrayList<Packet> packagesFor2ndCicle;
    @Override
    public List<Packet> getDependencyPackages(){
        // Returns null until beforeStart has run; after that, a list with the single placeholder
        // packet.
        return packagesFor2ndCicle;
    }

}
