/*
 * Sets up a one-sheet bulk load of remediations tied to risks. It names the processing microengine
 * and the six expected columns, and row reading and packet handling are inherited from
 * BulkLoadDispatcher.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.pm.scheduler.job.arc.engine.RemediationRiskMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemediationRiskDispatcher extends BulkLoadDispatcher {


	
	public static String REMEDIATION = "REMEDIATION";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String EXT_DESCR = "EXT_DESCR";
	public static String CODE = "CODE";
	public static String RISK_NAME = "RISK_NAME";
	public static String ENVIRONMENT = "ENVIRONMENT";

	
	public static XLSTemplate template = new XLSTemplate();
	

	
	@Override
	public String getEngineJobClassName() {
		// Names the microengine by its fully qualified class name and does not return an instance.
		return RemediationRiskMicroEngine.class.getName();
	}
	
	@Override
	public XLSTemplate getTemplate() {
		
		// Each call returns a fresh one-sheet template, so changes a caller makes do not affect
		// later calls.
		XLSTemplate template = new XLSTemplate();
		// Column order differs from declaration order: CODE is the second column, before
		// DESCRIPTION and EXT_DESCR.
		template.createSheet()
					.add(REMEDIATION)
					.add(CODE)
					.add(DESCRIPTION)
					.add(EXT_DESCR)
					.add(RISK_NAME)
					.add(ENVIRONMENT);
		return template;
	}



	
}
