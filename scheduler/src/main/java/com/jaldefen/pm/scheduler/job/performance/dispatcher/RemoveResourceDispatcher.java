/*
 * Defines the bulk-load layout for removing resources and returns RemoveResourceMicroEngine as the
 * job class. getTemplate builds a new one-sheet template on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveResourceMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveResourceDispatcher extends BulkLoadDispatcher {

    /**
     * NAME, TYPE and FAMILY write RESOURCE_-prefixed headers, while ATTR1 and ATTR2 are written as
     * named.
     */
    public static String     NAME = "RESOURCE_NAME";
    public static String     TYPE = "RESOURCE_TYPE";
    public static String     FAMILY = "RESOURCE_FAMILY";
    public static String     ATTR1 = "ATTR1";
    public static String     ATTR2 = "ATTR2";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveResourceMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	template.createSheet().add(NAME).add(TYPE).add(FAMILY).add(ATTR1).add(ATTR2);
	return template;
    }
}
