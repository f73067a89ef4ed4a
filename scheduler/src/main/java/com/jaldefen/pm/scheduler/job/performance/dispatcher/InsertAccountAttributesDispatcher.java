/*
 * Describes the spreadsheet layout for a bulk load handled by InsertAccountAttributesMicroEngine.
 * The inherited BulkLoadDispatcher machinery is used as is, and this class only supplies the
 * engine class name and a template of 23 names: four attribute settings followed by nineteen
 * language names.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertAccountAttributesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertAccountAttributesDispatcher extends BulkLoadDispatcher {

	/**
	 * These names are public, static and not final, so reassigning one changes what every later
	 * getTemplate call adds.
	 */
	public static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
	public static String ACCOUNT_ATTRIBUTE_NAME	    = "ACCOUNT_ATTRIBUTE_NAME";
	public static String VISIBLE	    			= "VISIBLE";
	public static String UI_RENDERING	    		= "UI_RENDERING";
	public static String ENGLISH	    			= "ENGLISH";
	public static String ITALIAN	    			= "ITALIAN";
	public static String GERMAN	    				= "GERMAN";	
	public static String FRENCH	    				= "FRENCH";
	public static String SPANISH	    			= "SPANISH";
	public static String PORTUGUESE	    			= "PORTUGUESE";
	public static String CHINESE	    			= "CHINESE";
	public static String JAPANESE	    			= "JAPANESE";	
	public static String CHINESE_TAIWAN	    		= "CHINESE_TAIWAN";
	public static String ARABIC	    				= "ARABIC";
	public static String CZECH	    				= "CZECH";
	public static String DUTCH	    				= "DUTCH";
	public static String HEBREW	    				= "HEBREW";			
	public static String HUNGARIAN	    			= "HUNGARIAN";
	public static String KOREAN	    				= "KOREAN";
	public static String POLISH	    				= "POLISH";
	public static String RUSSIAN	    			= "RUSSIAN";
	public static String TURKISH	    			= "TURKISH";
	public static String NORWEGIAN	    			= "NORWEGIAN";	

	/**
	 * This template is static, so all instances share it. getTemplate builds a new template on
	 * every call instead, so this one stays empty.
	 */
	public static XLSTemplate template = new XLSTemplate();

	/**
	 * Gives the fully qualified class name of the engine. It is built from the class literal, so
	 * it follows a rename of that class.
	 */
	public String getEngineJobClassName() {
		return InsertAccountAttributesMicroEngine.class.getName();
	}

	public XLSTemplate getTemplate() {

		// Builds a fresh template per call, so callers never share or change one another's sheet.
		// The order of the add calls below sets the order of the 23 names in the sheet.
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
			.add(ACCOUNT_CONFIGURATION_NAME)
			.add(ACCOUNT_ATTRIBUTE_NAME)
			.add(VISIBLE)
			.add(UI_RENDERING)
			.add(ENGLISH)
			.add(ITALIAN)
			.add(GERMAN)
			.add(FRENCH)
			.add(SPANISH)
			.add(PORTUGUESE)
			.add(CHINESE)
			.add(JAPANESE)
			.add(CHINESE_TAIWAN)
			.add(ARABIC)
			.add(CZECH)
			.add(DUTCH)
			.add(HEBREW)
			.add(HUNGARIAN)
			.add(KOREAN)
			.add(POLISH)
			.add(RUSSIAN)
			.add(TURKISH)
			.add(NORWEGIAN);
	    return template;
	}

}
