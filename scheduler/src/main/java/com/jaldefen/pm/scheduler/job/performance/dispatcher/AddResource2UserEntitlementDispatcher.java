package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.AddResource2UserEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Dispatcher for add resources to user entitlement job.
 *
 */
public class AddResource2UserEntitlementDispatcher extends BulkLoadDispatcher {
    public static String USER_CODE = "USER_CODE";
    public static String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
    public static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
    public static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    public static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String RESOURCE_NAME = "RESOURCE_NAME";
    public static String RESOURCE_TYPE = "RESOURCE_TYPE";
    public static String RESOURCE_FAMILY = "RESOURCE_FAMILY";

    public static XLSTemplate template = new XLSTemplate();

    /**
     * Method to get engine job class name to access to
     *
     * @return Engine job class name
     */
    @Override
    public String getEngineJobClassName() {
        return AddResource2UserEntitlementMicroEngine.class.getName();
    }

    /**
     * Method to get xls file template
     *
     * @return XLSTemplate
     */
    @Override
    public XLSTemplate getTemplate() {
        XLSTemplate template = new XLSTemplate();
        // Nine columns on one sheet, in the order they are added.
        template.createSheet().add(USER_CODE).add(ENTITLEMENT_NAME).add(ENTITLEMENT_CODE).add(ENTITLEMENT_TYPE)
                .add(ENTITLEMENT_APPLICATION).add(PERMISSION_TYPE).add(RESOURCE_NAME).add(RESOURCE_TYPE)
                .add(RESOURCE_FAMILY);
        return template;
    }

    /**
     * To set larger packet
     *
     * @return int
     */
    @Override
    public int getMaxLine() {
        // Packets of up to 800 rows instead of the default 500.
        return 800;
    }

}
