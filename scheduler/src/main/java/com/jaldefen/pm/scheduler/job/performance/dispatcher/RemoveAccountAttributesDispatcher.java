/*
 * Defines the bulk-load layout for removing account attributes and returns
 * RemoveAccountAttributesMicroEngine as the job class. getTemplate builds a new one-sheet template
 * on each call, with ACCOUNT_CONFIGURATION_NAME as the first header and ACCOUNT_ATTRIBUTE_NAME as
 * the second.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveAccountAttributesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveAccountAttributesDispatcher extends BulkLoadDispatcher {

    public static String     ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    public static String     ACCOUNT_ATTRIBUTE_NAME = "ACCOUNT_ATTRIBUTE_NAME";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveAccountAttributesMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	template.createSheet().add(ACCOUNT_CONFIGURATION_NAME).add(ACCOUNT_ATTRIBUTE_NAME);
	return template;
    }
}
