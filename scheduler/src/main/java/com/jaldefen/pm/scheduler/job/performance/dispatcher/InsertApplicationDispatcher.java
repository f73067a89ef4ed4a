/*
 * Supplies the engine class and a five-name spreadsheet template for a bulk load run by
 * InsertApplicationMicroEngine, relying on BulkLoadDispatcher for everything else.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertApplicationMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertApplicationDispatcher extends BulkLoadDispatcher {

	/**
	 * The field is named NAME but holds "APPLICATION", so the template's first name is
	 * APPLICATION.
	 */
	public static String NAME				= "APPLICATION";
	public static String DESCRIPTION		= "DESCRIPTION";
	public static String CONFIGURATION		= "CONFIGURATION";
	public static String DISABLE_SYNC		= "DISABLE_SYNC";
	public static String TARGET				= "TARGET";
	
	public static XLSTemplate template = new XLSTemplate();

	public String getEngineJobClassName() {
		return InsertApplicationMicroEngine.class.getName();
	}

	public XLSTemplate getTemplate() {

		// A fresh template is built per call, and the add order sets the sheet's name order.
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
			.add(NAME)
			.add(DESCRIPTION)
			.add(CONFIGURATION)
			.add(DISABLE_SYNC)
			.add(TARGET);

		return template;
	}	
}
