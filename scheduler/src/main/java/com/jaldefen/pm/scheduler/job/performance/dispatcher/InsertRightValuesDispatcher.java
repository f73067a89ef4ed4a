/*
 * Supplies the engine class and an eight-name template for a bulk load run by
 * InsertRightValuesMicroEngine.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertRightValuesMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertRightValuesDispatcher extends BulkLoadDispatcher {

	public static String MASTER_UID = "MASTER_UID";
	public static String ACCOUNT_CODE = "ACCOUNT_CODE";
	public static String APPLICATION_NAME = "APPLICATION_NAME";
	public static String PERMISSION_CODE = "PERMISSION_CODE";
	public static String PERMISSION_NAME = "PERMISSION_NAME";
	public static String PERMISSION_TYPE = "PERMISSION_TYPE";
	public static String RIGHT_NAME = "RIGHT_NAME";
	public static String RIGHT_VALUE = "RIGHT_VALUE";
	/**
	 * Reassigned by each getTemplate call, so it holds the template built most recently and is
	 * shared by all instances.
	 */
	public static XLSTemplate template = new XLSTemplate();

	public String getEngineJobClassName() {
		return InsertRightValuesMicroEngine.class.getName();
	}

	public XLSTemplate getTemplate() {
		// Unlike the other dispatchers, this assigns the static field rather than a local. The
		// returned object is therefore the same one other callers see through template until the
		// next call replaces it.
		template = new XLSTemplate();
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
