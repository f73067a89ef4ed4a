package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.AddResource2OUMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Dispatcher for add resources to organizational unit job.
 *
 */
public class AddResource2OUDispatcher extends BulkLoadDispatcher {
    /**
     * Each constant holds the header text of its column. CODE is the OU_CODE column and NAME is
     * RESOURCE_NAME.
     */
    public static String CODE = "OU_CODE";
    public static String NAME = "RESOURCE_NAME";
    public static String TYPE = "RESOURCE_TYPE";
    public static String FAMILY = "RESOURCE_FAMILY";
    public static String INHERITANCE = "INHERITANCE";
    public static String HIERARCHY = "HIERARCHY";

    public static XLSTemplate template = new XLSTemplate();

    /**
     * Method to get engine job class name to access to
     *
     * @return Engine job class name
     */
    @Override
    public String getEngineJobClassName() {
        return AddResource2OUMicroEngine.class.getName();
    }

    /**
     * Method to get xls file template
     *
     * @return XLSTemplate
     */
    @Override
    public XLSTemplate getTemplate() {
        XLSTemplate template = new XLSTemplate();
        // Column order of the single sheet: OU code, resource name, type and family, then
        // inheritance and hierarchy.
        template.createSheet().add(CODE).add(NAME).add(TYPE).add(FAMILY).add(INHERITANCE).add(HIERARCHY);
        return template;
    }

}
