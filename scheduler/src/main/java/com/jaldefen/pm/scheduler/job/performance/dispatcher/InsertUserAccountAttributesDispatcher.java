/*
 * Drives a bulk load of user account attributes run by InsertUserAccountAttributesMicroEngine,
 * with a seventeen-name template. It keeps the parent's packet splitting but wraps each packet
 * from the parent in an InsertUserPacket. That wrapper also carries the column names read from the
 * inherited xlsUtil. Unlike some sibling dispatchers, it keeps no list of handed-out packets.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertUserAccountAttributesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertUserPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertUserAccountAttributesDispatcher extends BulkLoadDispatcher {

	/**
	 * Static and not final: reassigning one changes the name the next getTemplate call adds.
	 */
	public static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
	public static String MASTER_UID				    = "MASTER_UID";
	public static String ACCOUNT_ID	    		    = "ACCOUNT_ID";
	public static String FIRST_NAME	    			= "FIRST_NAME";
	public static String LAST_NAME					= "LAST_NAME";
	public static String PASSWORD					= "PASSWORD";
	public static String IS_DEFAULT					= "IS_DEFAULT";
	public static String ACCOUNT_TYPE_NAME			= "ACCOUNT_TYPE_NAME";
	public static String ACCOUNT_TYPE_DESCRIPTION	= "ACCOUNT_TYPE_DESCRIPTION";
	public static String EMAIL						= "EMAIL";
	public static String EXPIRATION_DATE			= "EXPIRATION_DATE";
	public static String DISPLAY_NAME				= "DISPLAY_NAME";
	public static String DN							= "DN";
	public static String LAST_LOGIN					= "LAST_LOGIN";
	public static String LAST_LOGIN_ERROR			= "LAST_LOGIN_ERROR";
	public static String NUMBER_LOGIN_ERRORS		= "NUMBER_LOGIN_ERRORS";
	public static String LAST_PASSWORD_CHANGE  		= "LAST_PASSWORD_CHANGE";
	
	/**
	 * This template is static and shared by all instances. getTemplate builds a new template on
	 * every call instead, so this one stays empty.
	 */
	public static XLSTemplate template = new XLSTemplate();

	public String getEngineJobClassName() {
		return InsertUserAccountAttributesMicroEngine.class.getName();
	}

	public XLSTemplate getTemplate() {

		// A fresh template per call; ACCOUNT_CONFIGURATION_NAME comes first and
		// LAST_PASSWORD_CHANGE seventeenth.
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
			.add(ACCOUNT_CONFIGURATION_NAME)
			.add(MASTER_UID)
			.add(ACCOUNT_ID)
			.add(FIRST_NAME)
			.add(LAST_NAME)
			.add(PASSWORD)
			.add(IS_DEFAULT)
			.add(ACCOUNT_TYPE_NAME)	 
			.add(ACCOUNT_TYPE_DESCRIPTION)	 
			.add(EMAIL)	 
			.add(EXPIRATION_DATE)	
			.add(DISPLAY_NAME)	
			.add(DN)	
			.add(LAST_LOGIN)	
			.add(LAST_LOGIN_ERROR)	
			.add(NUMBER_LOGIN_ERRORS)	
			.add(LAST_PASSWORD_CHANGE);

	    return template;
	}

        
    public Packet getNextPacket()
    {
        Packet packet = super.getNextPacket();
        // A null from the parent is passed through as null, so the end of packets still reaches
        // the caller.
        if (packet != null) {
        	// The cast needs the parent to return a BulkLoadPacket, and xlsUtil must already be
        	// set by the parent when this runs.
        	InsertUserPacket iuPacket = new InsertUserPacket((BulkLoadPacket)packet, xlsUtil.getColumnsName(1));
        	return iuPacket;
        } else
        	return null;
    }
        
        
}
