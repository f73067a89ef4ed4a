/*
 * Defines the bulk-load layout for removing user account attributes and returns
 * RemoveUserAccountAttributesMicroEngine as the job class. getTemplate builds a new single sheet
 * on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveUserAccountAttributesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveUserAccountAttributesDispatcher extends BulkLoadDispatcher {

    public static String     ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    public static String     ACCOUNT_ID = "ACCOUNT_ID";
    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveUserAccountAttributesMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// There are two headers: ACCOUNT_CONFIGURATION_NAME first, ACCOUNT_ID second.
	template.createSheet().add(ACCOUNT_CONFIGURATION_NAME).add(ACCOUNT_ID);
	return template;
    }
}
