/*
 * Supplies a bulk-load job with an engine class name and a fresh single-sheet template whose nine
 * column headers are read from the static string fields each time getTemplate runs.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveResourceFromUserEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Bulk-load dispatcher for removing a resource from a user's entitlement. It runs
 * RemoveResourceFromUserEntitlementMicroEngine.
 */
public class RemoveResourceFromUserEntitlementDispatcher extends BulkLoadDispatcher {

    /**
     * These fields are public and not final, so assigning a new value changes the header that
     * later getTemplate calls produce.
     */
    public static String     USER_CODE = "USER_CODE";

    public static String     ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String     ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String     ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String     ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String     RESOURCE_NAME = "RESOURCE_NAME";
    public static String     RESOURCE_TYPE = "RESOURCE_TYPE";
    public static String     RESOURCE_FAMILY = "RESOURCE_FAMILY";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	// The engine is identified by its fully qualified class name as a string, not by a Class
	// object.
	return RemoveResourceFromUserEntitlementMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	// This local variable hides the static template field, and each call builds and returns a new
	// instance.
	XLSTemplate template = new XLSTemplate();
	// There are nine columns: the user code, five entitlement columns, then resource name, type
	// and family.
	template.createSheet().add(USER_CODE).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
	        .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE).add(RESOURCE_NAME).add(RESOURCE_TYPE)
	        .add(RESOURCE_FAMILY);
	return template;
    }
}
