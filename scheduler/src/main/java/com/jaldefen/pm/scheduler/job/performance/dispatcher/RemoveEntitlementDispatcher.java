/*
 * Defines the bulk-load layout for removing entitlements and returns RemoveEntitlementMicroEngine
 * as the job class. getTemplate builds a new one-sheet template on each call, describing the
 * entitlement itself and then its parent.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveEntitlementDispatcher extends BulkLoadDispatcher {

    public static String     NAME = "NAME";
    public static String     CODE = "CODE";
    public static String     DESCRIPTION = "DESCRIPTION";
    public static String     TYPE = "TYPE";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String     APPLICATION = "APPLICATION";
    /**
     * The PARENT_ headers mirror NAME, CODE, TYPE and APPLICATION, but for the parent entry.
     */
    public static String     PARENT_NAME = "PARENT_NAME";
    public static String     PARENT_CODE = "PARENT_CODE";

    public static String     PARENT_TYPE = "PARENT_TYPE";

    public static String     PARENT_APPLICATION = "PARENT_APPLICATION";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveEntitlementMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// There are ten headers: first the entitlement's own NAME through APPLICATION, then the four
	// PARENT_ columns, ending with PARENT_APPLICATION.
	template.createSheet().add(NAME).add(CODE).add(DESCRIPTION).add(TYPE).add(PERMISSION_TYPE).add(APPLICATION)
	        .add(PARENT_NAME).add(PARENT_CODE).add(PARENT_TYPE).add(PARENT_APPLICATION);

	return template;
    }
}
