package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertRightsLookupMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Dispatcher for the rights lookup load. Each row is handled by InsertRightsLookupMicroEngine.
 */
public class InsertRightsLookupDispatcher extends BulkLoadDispatcher {

    public static String NAME                           = "NAME";
    public static String VALUE                          = "VALUE";
    public static String TECHNICAL_VALUE                = "TECHNICAL_VALUE";    
    public static String DESCRIPTION                    = "DESCRIPTION";

    /**
     * This template is static and shared by all instances. getTemplate builds a new template on
     * every call instead, so this one stays empty.
     */
    public static XLSTemplate template = new XLSTemplate();

    public String getEngineJobClassName() {
        return InsertRightsLookupMicroEngine.class.getName();
    }

    public XLSTemplate getTemplate() {

        XLSTemplate template = new XLSTemplate();
        // The columns follow this add order.
        template.createSheet()
            .add(NAME)
            .add(VALUE)
            .add(TECHNICAL_VALUE)
        	.add(DESCRIPTION);

        return template;
    }    
}
