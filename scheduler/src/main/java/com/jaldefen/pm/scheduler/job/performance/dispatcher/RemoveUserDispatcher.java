/*
 * Defines the bulk-load layout for removing users and returns RemoveUserMicroEngine as the job
 * class. getTemplate builds a new one-sheet template on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveUserMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveUserDispatcher extends BulkLoadDispatcher {
    
    public static final String COPYRIGHT             = "Licensed Materials - Property of Example Vendor\n5725-T18\n(C)Copyright Example Vendor Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";
    public static String     CODE = "CODE";
    public static String     NAME = "NAME";
    public static String     SURNAME = "SURNAME";
    public static String     SEX = "SEX";
    public static String     OU = "OU";
    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveUserMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// These five headers, CODE, NAME, SURNAME, SEX and OU, match the first five columns of the
	// user-insert template, in the same order.
	template.createSheet()
	        .add(CODE)
	        .add(NAME)
	        .add(SURNAME)
	        .add(SEX)
	        .add(OU);
	return template;
    }
}
