/*
 * Defines the bulk-load layout for removing right values and returns RemoveRightValuesMicroEngine
 * as the job class. getTemplate builds one sheet with eight headers.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveRightValuesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveRightValuesDispatcher extends BulkLoadDispatcher {
    
    public static String MASTER_UID           ="MASTER_UID";
    public static String ACCOUNT_CODE         ="ACCOUNT_CODE";
    public static String APPLICATION_NAME     ="APPLICATION_NAME";
    public static String PERMISSION_CODE      ="PERMISSION_CODE";
    public static String PERMISSION_NAME      ="PERMISSION_NAME";
    public static String PERMISSION_TYPE      ="PERMISSION_TYPE";
    public static String RIGHT_NAME           ="RIGHT_NAME";
    public static String RIGHT_VALUE          ="RIGHT_VALUE";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveRightValuesMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	// Unlike the other dispatchers here, this assigns to the static template field rather than a
	// local. The field is replaced on every call and holds the last template built.
	template = new XLSTemplate();
        // The eight headers run from MASTER_UID and ACCOUNT_CODE, through the application and
        // permission columns, to RIGHT_NAME and RIGHT_VALUE.
        template.createSheet()
		.add(MASTER_UID)
		.add(ACCOUNT_CODE)
		.add(APPLICATION_NAME)
		.add(PERMISSION_CODE)
		.add(PERMISSION_NAME)
		.add(PERMISSION_TYPE)
		.add(RIGHT_NAME)
		.add(RIGHT_VALUE);
	return template;
    }
}
