/*
 * Feeds a two-sheet workbook to the bulk-load engine named by getEngineJobClassName. Before the
 * first sheet is processed, beforeStart checks the second sheet's headers and reads its rows into
 * a map. It also prepares one dependency packet that carries that map. Each packet the parent
 * class produces from the first sheet is then wrapped together with the same map. The second-sheet
 * read therefore has to finish before getNextPacket is used.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arc.engine.AddEntitlement2ActivityMicroEngine;
import com.jaldefen.pm.scheduler.job.arc.packet.Entitlement2ActivityPacket;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddEntitlement2ActivityDispatcher extends BulkLoadDispatcher {


    public static String APPLICATION = "APPLICATION";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String ENTITLEMENT = "PERMISSION";
    public static String ENTITLEMENT_CODE = "PERMISSION_CODE";
    public static String REFERENCE = "ACTIVITY_REF"; // second sheet
    public static String CODE = "CODE"; // second sheet
	public static String ACTIVITY_NAME = "ACTIVITY"; // second sheet
	public static String ENVIRONMENT = "ENVIRONMENT"; // second sheet

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return AddEntitlement2ActivityMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {

	XLSTemplate template = new XLSTemplate();
	// Column order here is the expected header order; REFERENCE is the last column of sheet 1 and
	// the first of sheet 2.
	template.createSheet().add(APPLICATION).add(PERMISSION_TYPE).add(ENTITLEMENT).add(ENTITLEMENT_CODE).add(REFERENCE);
    template.createSheet().add(REFERENCE).add(CODE).add(ACTIVITY_NAME).add(ENVIRONMENT);
	return template;
    }

    	
    /**
	 * Returns the column names of the given sheet.
	 * 
	 * @param sheetNumber sheet number (1 or 2)
     * @return the column names, empty for any other sheet number
	 */
    @Override
	public List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();

		switch (sheetNumber) {
		case 1:
			// The pre-decrement turns the 1-based sheet number into the template's 0-based index,
			// e.g. 2 becomes get(1), giving REFERENCE, CODE, ACTIVITY and ENVIRONMENT.
			columnName.addAll(getTemplate().get(--sheetNumber).getAll());
			break;
		case 2:
			columnName.addAll(getTemplate().get(--sheetNumber).getAll());
			break;
		}

		return columnName;
	}
	
	private List<Packet> packagesFor2ndCicle;

	@Override
	//metodo che mi carica il foglio numero 2
	protected void beforeStart(XlsUtil xlsUtil) throws Exception {
		// devo recuperare il secondo foglio quindi cerco direttamente la colonna CODE
		//in modo da verificare che sia quella corretta
		ArrayList<String> colSecondSheet = new ArrayList<String>();
		colSecondSheet.add(REFERENCE);
		colSecondSheet.add(CODE);
		colSecondSheet.add(ACTIVITY_NAME);
		colSecondSheet.add(ENVIRONMENT);
		// A header mismatch on sheet 2 adds three error messages and aborts before anything is
		// read.
		if (!xlsUtil.checkColumnSheet(colSecondSheet, 2)){
			errorMessages.addMessage("Error during check second sheet: column name is not valid for sheet 2",-1);
			errorMessages.addMessage("The expected column names are: " + colSecondSheet.toString(),-1);
			errorMessages.addMessage("Batch execution aborted.",-1);
			throw new BackendException();
		}
		
		try {
			// Any exception from the read is logged and reported with the empty-second-sheet
			// message, whatever its cause.
			readSecondSheet(xlsUtil);
		} catch(Exception ex){
			logger.error(ex);
			errorMessages.addMessage("Error. Second sheet is empty.",-1);
			errorMessages.addMessage("Batch execution aborted.",-1);
			throw new BackendException("Second sheet is empty");
		}
		// This runs before super.beforeStart, so secondSheetValue is already set when
		// getNextPacket starts wrapping first-sheet packets.
		packagesFor2ndCicle = new ArrayList<Packet>();
		ArrayList<String> fake = new ArrayList<String>();
		fake.add("Alignment");
		// The dependency list holds exactly one packet, built from a one-element list containing
		// "Alignment" and wrapped with the full second-sheet map.
		BulkLoadPacket bp = new BulkLoadPacket(new Packet(fake), errorMessages, getTemplate());
		Entitlement2ActivityPacket h2ndPacket = new Entitlement2ActivityPacket(bp, secondSheetValue);
		packagesFor2ndCicle.add(h2ndPacket);
		//relative al primo foglio
		super.beforeStart(xlsUtil);
	}
	
	@Override
	public Packet getNextPacket() {
		Packet packet = super.getNextPacket();
		if (packet != null) {
			// ogni packet del primo foglio viene arricchito con i valori del secondo foglio
			BulkLoadPacket bp = new BulkLoadPacket(packet, errorMessages, getTemplate());
			// Every wrapped packet receives the same map instance, not a copy per packet.
			Entitlement2ActivityPacket arPacket = new Entitlement2ActivityPacket(bp, secondSheetValue);
			return arPacket;
		}
		// The parent's null, which ends the input, is returned unwrapped.
		return null;
	}
	
	// Here we will save the second sheet
	private HashMap<String, HashMap<String, String>> secondSheetValue = null;

	private void readSecondSheet(XlsUtil xlsUtil) throws Exception {

		// Reads only once per dispatcher; later calls keep the first map. readAllSheet is given
		// REFERENCE as the key column and 2 as the sheet.
		if (secondSheetValue == null) {
			secondSheetValue = xlsUtil.readAllSheet(REFERENCE, 2);
		}
	}
	
	public HashMap<String, HashMap<String, String>> getSecondSheetValues() {
		return secondSheetValue;
		}
	@Override
	public List<Packet> getDependencyPackages() {
		// Null until beforeStart has run.
		return packagesFor2ndCicle;
	}
	 
}
