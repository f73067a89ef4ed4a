/*
 * Defines a single-sheet bulk load that links permissions to domains. getEngineJobClassName names
 * the microengine that handles the rows, and getTemplate gives the expected columns, while row
 * reading and packet dispatch come from BulkLoadDispatcher.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.pm.scheduler.job.arc.engine.AddPermission2DomainMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class AddPermission2DomainDispatcher extends BulkLoadDispatcher {
	
	
	public static String ENTITLEMENT = "PERMISSION";
	public static String PERMISSION_TYPE = "PERMISSION_TYPE";
	public static String ENTITLEMENT_CODE = "PERMISSION_CODE";
	public static String APPLICATION = "APPLICATION";
	public static String DOMAIN = "DOMAIN";
	public static String ENVIRONMENT = "ENVIRONMENT";
	
	public static XLSTemplate template = new XLSTemplate();
	
	
	
	@Override
	public String getEngineJobClassName() {
		// The microengine is named by its fully qualified class name and is not returned as an
		// instance.
		return AddPermission2DomainMicroEngine.class.getName();
	}
	
	@Override
	public XLSTemplate getTemplate() {
		
		// A new template is built on each call, so callers never share one instance.
		XLSTemplate template = new XLSTemplate();
		// One sheet only. ENTITLEMENT and ENTITLEMENT_CODE carry PERMISSION headers, so the
		// columns read PERMISSION, PERMISSION_TYPE, PERMISSION_CODE, APPLICATION, DOMAIN,
		// ENVIRONMENT.
		template.createSheet().add(ENTITLEMENT).add(PERMISSION_TYPE).add(ENTITLEMENT_CODE).add(APPLICATION).add(DOMAIN).add(ENVIRONMENT);
				
		return template;
	}
	
	
	

}
