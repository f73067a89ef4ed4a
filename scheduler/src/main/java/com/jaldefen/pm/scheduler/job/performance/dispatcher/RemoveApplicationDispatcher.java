/*
 * Defines the bulk-load layout for removing applications and returns RemoveApplicationMicroEngine
 * as the job class. getTemplate builds a new single sheet on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveApplicationMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveApplicationDispatcher extends BulkLoadDispatcher {

    /**
     * The field is called NAME, but the header it writes is APPLICATION, so the first column of
     * the sheet reads APPLICATION.
     */
    public static String     NAME = "APPLICATION";
    public static String     DESCRIPTION = "DESCRIPTION";
    public static String     CONFIGURATION = "CONFIGURATION";
    public static String     DISABLE_SYNC = "DISABLE_SYNC";
    public static String     TARGET = "TARGET";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveApplicationMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	template.createSheet().add(NAME).add(DESCRIPTION).add(CONFIGURATION).add(DISABLE_SYNC).add(TARGET);
	return template;
    }
}
