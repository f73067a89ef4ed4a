/*
 * Supplies the engine class and a five-name template for a bulk load run by
 * InsertResourceMicroEngine, with all other behavior inherited.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertResourceMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertResourceDispatcher extends BulkLoadDispatcher {

    /**
     * NAME, TYPE and FAMILY hold prefixed strings such as "RESOURCE_NAME", so those prefixed
     * strings are what the template contains. ATTR1 and ATTR2 match their field names.
     */
    public static String NAME              = "RESOURCE_NAME";
    public static String TYPE              = "RESOURCE_TYPE";
    public static String FAMILY            = "RESOURCE_FAMILY";
    public static String ATTR1             = "ATTR1";
    public static String ATTR2             = "ATTR2";

    public static XLSTemplate template = new XLSTemplate();

    public String getEngineJobClassName() {
        return InsertResourceMicroEngine.class.getName();
    }

    public XLSTemplate getTemplate() {

        XLSTemplate template = new XLSTemplate();
        template.createSheet()
                .add(NAME)
                .add(TYPE)
                .add(FAMILY)
                .add(ATTR1)
                .add(ATTR2);

        return template;
    }
}
