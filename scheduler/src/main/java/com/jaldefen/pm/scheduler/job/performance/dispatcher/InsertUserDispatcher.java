/*
 * Builds the bulk-load layout for inserting users and wraps each packet before it reaches
 * InsertUserMicroEngine, the job class getEngineJobClassName returns. getTemplate writes one sheet
 * whose seventeen headers come from the static name fields. getNextPacket takes each packet the
 * parent class yields and pairs it with column names read through xlsUtil.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertUserMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertUserPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertUserDispatcher extends BulkLoadDispatcher {

    /**
     * Header texts for the sheet. They are non-final statics, so reassigning one changes the
     * header that every later getTemplate call writes.
     */
    public static String     CODE = "CODE";
    public static String     NAME = "NAME";
    public static String     SURNAME = "SURNAME";
    public static String     SEX = "SEX";
    public static String     OU = "OU";
    
    public static String     USER_TYPE = "USER_TYPE";
    public static String     EMAIL = "EMAIL";
    public static String     PHONE_NUMBER = "PHONE_NUMBER";
    
    public static String     DN = "DN";
    public static String     FISCAL_CODE = "FISCAL_CODE";
    public static String     DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static String     PLACE_OF_BIRTH = "PLACE_OF_BIRTH";
    public static String     ADDRESS = "ADDRESS";
    public static String     CITY = "CITY";
    public static String     STATE = "STATE";
    public static String     COUNTRY = "COUNTRY";
    public static String     POSTAL_CODE = "POSTAL_CODE";
    
    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return InsertUserMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// Header order follows the add calls: CODE is the first column and POSTAL_CODE the
	// seventeenth.
	template.createSheet()
	        .add(CODE)
	        .add(NAME)
	        .add(SURNAME)
	        .add(SEX)
	        .add(OU)
	        .add(USER_TYPE)
	        .add(EMAIL)
	        .add(PHONE_NUMBER)
	        .add(DN)
	        .add(FISCAL_CODE)
	        .add(DATE_OF_BIRTH)
	        .add(PLACE_OF_BIRTH)
	        .add(ADDRESS)
	        .add(CITY)
	        .add(STATE)
	        .add(COUNTRY)
	        .add(POSTAL_CODE);
	return template;
    }
    
    @Override
    public Packet getNextPacket() {
        Packet packet = super.getNextPacket();
        InsertUserPacket iuPacket;
        // A null from the parent means no packet is left, and it is passed straight back.
        if (packet == null)
            return null;
            // The parent packet must be a BulkLoadPacket, or the cast throws ClassCastException.
            // It is wrapped with the column names xlsUtil returns for argument 1.
            iuPacket = new InsertUserPacket((BulkLoadPacket) packet, xlsUtil.getColumnsName(1));
            return iuPacket;
    }
}
