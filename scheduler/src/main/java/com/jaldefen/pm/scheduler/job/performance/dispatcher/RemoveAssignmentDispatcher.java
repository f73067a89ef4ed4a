/*
 * Defines the bulk-load layout for removing assignments and returns RemoveAssignmentMicroEngine as
 * the job class. Unlike the other dispatchers here, it extends AssignmentDispatcher. Its template
 * has two sheets that share the reference column.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.engine.RemoveAssignmentMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveAssignmentDispatcher extends AssignmentDispatcher {

    public static String     MASTER_UID = "MASTER_UID";
    public static String     GROUP_CODE = "GROUP_CODE";
    public static String     HIERARCHY_NAME = "HIERARCHY_NAME";
    public static String     ENTITLEMENT_NAME = "ENTITLEMENT_NAME";

    public static String     ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String     ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String     ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";

    /**
     * REFERENCE writes the header ASSIGNMENT_REF. It is the column that appears on both sheets.
     */
    public static String     REFERENCE = "ASSIGNMENT_REF";
    public static String     ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
    public static String     ACCOUNT_ID = "ACCOUNT_ID";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveAssignmentMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// The first sheet has eleven headers, ending with ACCOUNT_ID, ACCOUNT_CONFIGURATION_NAME and
	// REFERENCE, in that order.
	template.createSheet().add(MASTER_UID).add(GROUP_CODE).add(HIERARCHY_NAME).add(ENTITLEMENT_NAME)
	        .add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE).add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE)
	        .add(ACCOUNT_ID).add(ACCOUNT_CONFIGURATION_NAME).add(REFERENCE);
	// The second sheet reuses three of those headers in a different order: REFERENCE, then
	// ACCOUNT_ID, then ACCOUNT_CONFIGURATION_NAME. Sheets are created in the order of these calls.
	template.createSheet().add(REFERENCE).add(ACCOUNT_ID).add(ACCOUNT_CONFIGURATION_NAME);
	return template;
    }
}
