/*
 * Defines the bulk-load layout for removing entitlements from an OU and returns
 * RemoveEntitlementFromOUMicroEngine as the job class. getTemplate builds a new single sheet on
 * each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveEntitlementFromOUMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveEntitlementFromOUDispatcher extends BulkLoadDispatcher {

    public static String     OU_CODE = "OU_CODE";

    public static String     ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String     ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String     ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String     ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveEntitlementFromOUMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// There are six headers: OU_CODE first, then the four ENTITLEMENT_ columns, and
	// PERMISSION_TYPE last.
	template.createSheet().add(OU_CODE).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
	        .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE);
	return template;
    }
}
