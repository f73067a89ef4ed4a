/*
 * Sets up a bulk load with the same seven-column single-sheet layout as RemoveRiskDispatcher, but
 * returns RiskDefinitionMicroEngine's class name as the engine. The constants are the exact header
 * strings expected in the sheet.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.pm.scheduler.job.arc.engine.RiskDefinitionMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RiskDefinitionDispatcher extends BulkLoadDispatcher {

	public static String RISK_NAME = "RISK_NAME";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String TYPE= "TYPE";
	public static String LEVEL = "LEVEL";
	public static String ENVIRONMENT = "ENVIRONMENT";
	public static String ACTIVITY_CODE = "ACTIVITY_CODE";
	public static String HIERARCHY = "HIERARCHY";
	
	public static XLSTemplate template = new XLSTemplate();
	
	@Override
	public String getEngineJobClassName() {
		return RiskDefinitionMicroEngine.class.getName();
	}
	
	@Override
	public XLSTemplate getTemplate() {
		// This local shadows the static template field, so every call returns a newly built
		// template and the static field is left untouched.
		XLSTemplate template = new XLSTemplate();
		// Single-sheet layout. Rows are read by these header names, so changing a constant changes
		// the column header the file must have.
		template.createSheet().add(RISK_NAME).add(DESCRIPTION).add(TYPE).add(LEVEL).add(ENVIRONMENT).add(ACTIVITY_CODE).add(HIERARCHY);
		return template;
	}
	
}
