/*
 * Defines the bulk-load layout for removing application access and returns
 * RemoveApplicationAccessMicroEngine as the job class. getTemplate builds a new one-sheet template
 * on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveApplicationAccessMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveApplicationAccessDispatcher extends BulkLoadDispatcher {

    public static String     NAME = "NAME";
    public static String     CODE = "CODE";
    public static String     TYPE = "TYPE";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";

    public static String     APPLICATION = "APPLICATION";

    public static String     EXTERNAL_REF = "EXTERNAL_REF";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveApplicationAccessMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// The six headers appear in this order: NAME, CODE, TYPE, PERMISSION_TYPE, APPLICATION,
	// EXTERNAL_REF.
	template.createSheet().add(NAME).add(CODE).add(TYPE).add(PERMISSION_TYPE).add(APPLICATION).add(EXTERNAL_REF);
	return template;
    }
}
