/*
 * Defines the bulk-load layout for removing resources from an OU and returns
 * RemoveResourceFromOUMicroEngine as the job class. getTemplate builds a new one-sheet template on
 * each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveResourceFromOUMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveResourceFromOUDispatcher extends BulkLoadDispatcher {

    /**
     * CODE writes the header OU_CODE, and NAME, TYPE and FAMILY write RESOURCE_-prefixed headers.
     */
    public static String     CODE = "OU_CODE";
    public static String     NAME = "RESOURCE_NAME";
    public static String     TYPE = "RESOURCE_TYPE";
    public static String     FAMILY = "RESOURCE_FAMILY";
    public static String     HIERARCHY = "HIERARCHY";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveResourceFromOUMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	template.createSheet().add(CODE).add(NAME).add(TYPE).add(FAMILY).add(HIERARCHY);
	return template;
    }
}
