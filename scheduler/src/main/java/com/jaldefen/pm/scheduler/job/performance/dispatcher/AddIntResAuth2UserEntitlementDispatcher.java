/*
 * Configures the bulk-load dispatcher for a spreadsheet with one sheet of twelve columns and
 * routes its packets to AddIntResAuth2UserEntitlementMicroEngine; reading, batching at the
 * inherited 500 rows and error handling all come from BulkLoadDispatcher.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.AddIntResAuth2UserEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Dispatcher for add internal resource authorizations to user entitlement job.
 *
 *
 */
public class AddIntResAuth2UserEntitlementDispatcher extends BulkLoadDispatcher {
    /**
     * These are the spreadsheet header names; the RES_AUTH_* and RES_SPEC_* constants hold
     * INT_RESOURCE_* and RESOURCE_SPEC_* headers rather than their own names.
     */
    public static String USER_CODE = "USER_CODE";
    public static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String RES_AUTH_NAME = "INT_RESOURCE_NAME";
    public static String RES_AUTH_TYPE = "INT_RESOURCE_TYPE";
    public static String RES_AUTH_CODE = "INT_RESOURCE_CODE";
    public static String RES_SPEC_1 = "RESOURCE_SPEC_1";
    public static String RES_SPEC_2 = "RESOURCE_SPEC_2";
    public static String RES_SPEC_3 = "RESOURCE_SPEC_3";

    public static XLSTemplate template = new XLSTemplate();

    /**
     * Method to get engine job class name to access to
     *
     * @return Engine job class name
     */
    @Override
    public String getEngineJobClassName() {
        return AddIntResAuth2UserEntitlementMicroEngine.class.getName();
    }

    /**
     * Method to get xls file template
     *
     * @return XLSTemplate
     */
    @Override
    public XLSTemplate getTemplate() {
        // A fresh template is built on every call, and the order of the add calls fixes the
        // expected column order; init and getAllTemplate both read the template through this
        // method.
        XLSTemplate template = new XLSTemplate();
        template.createSheet().add(USER_CODE).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
                .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE).add(RES_AUTH_NAME).add(RES_AUTH_TYPE)
                .add(RES_AUTH_CODE).add(RES_SPEC_1).add(RES_SPEC_2).add(RES_SPEC_3);
        return template;
    }

}
