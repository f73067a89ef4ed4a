/*
 * Defines the bulk-load layout for removing internal resource authorizations from a user's
 * entitlement. It returns RemoveIntResAuthFromUserEntitlementMicroEngine as the job class.
 * getTemplate builds a new single sheet on each call.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.RemoveIntResAuthFromUserEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class RemoveIntResAuthFromUserEntitlementDispatcher extends BulkLoadDispatcher {

    public static String     USER_CODE = "USER_CODE";

    public static String     ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String     ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String     ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";

    public static String     ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String     PERMISSION_TYPE = "PERMISSION_TYPE";

    /**
     * The RES_AUTH_ fields write headers prefixed INT_RESOURCE_, so the text on the sheet differs
     * from the field names.
     */
    public static String     RES_AUTH_NAME = "INT_RESOURCE_NAME";
    public static String     RES_AUTH_TYPE = "INT_RESOURCE_TYPE";
    public static String     RES_AUTH_CODE = "INT_RESOURCE_CODE";
    public static String     RES_SPEC_1 = "RESOURCE_SPEC_1";
    public static String     RES_SPEC_2 = "RESOURCE_SPEC_2";
    public static String     RES_SPEC_3 = "RESOURCE_SPEC_3";

    public static XLSTemplate template = new XLSTemplate();

    @Override
    public String getEngineJobClassName() {
	return RemoveIntResAuthFromUserEntitlementMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
	XLSTemplate template = new XLSTemplate();
	// There are twelve headers: USER_CODE, then the five entitlement columns, then the three
	// INT_RESOURCE_ columns, and RESOURCE_SPEC_1 to RESOURCE_SPEC_3 last.
	template.createSheet().add(USER_CODE).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
	        .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE).add(RES_AUTH_NAME).add(RES_AUTH_TYPE)
	        .add(RES_AUTH_CODE).add(RES_SPEC_1).add(RES_SPEC_2).add(RES_SPEC_3);
	return template;
    }
}
