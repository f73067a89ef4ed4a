/*
 * Supplies the engine class and an eleven-name template for a bulk load run by
 * InsertPropertyMicroEngine; packet splitting and the rest of the run come from BulkLoadDispatcher
 * unchanged.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertPropertyMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

public class InsertPropertyDispatcher extends BulkLoadDispatcher {

    /**
     * These strings are the names getTemplate adds. Because they are static and not final, a
     * reassignment changes every later template.
     */
    public static String ENTITY_TYPE         	  = "ENTITY_TYPE";
    public static String K1          	  		  = "K1";
    public static String K2                       = "K2";
    public static String K3                  	  = "K3";
    public static String NAME  		              = "NAME";
    public static String VALUE  		          = "VALUE";
    public static String MULTIVALUE  	  		  = "MULTIVALUE";
    public static String INHERITABLE              = "INHERITABLE";
    public static String ACTION          	      = "ACTION";
    public static String ENTITLEMENT_CODE    	  = "ENTITLEMENT_CODE";
    public static String EXTERNAL_ROLE            = "EXTERNAL_ROLE";

    /**
     * This template is static and shared by all instances. getTemplate builds a new template on
     * every call instead, so this one stays empty.
     */
    public static XLSTemplate template = new XLSTemplate();

    /**
     * Returns the fully qualified name from the class literal, so it tracks a rename of the engine
     * class.
     */
    public String getEngineJobClassName() {
        return InsertPropertyMicroEngine.class.getName();
    }

    public XLSTemplate getTemplate() {

        // A new template is built per call, with ENTITY_TYPE first and EXTERNAL_ROLE eleventh.
        XLSTemplate template = new XLSTemplate();
        template.createSheet()
                .add(ENTITY_TYPE)
                .add(K1)
                .add(K2)
                .add(K3)
            	.add(NAME)
                .add(VALUE)
                .add(MULTIVALUE)
                .add(INHERITABLE)
                .add(ACTION)
                .add(ENTITLEMENT_CODE)
                .add(EXTERNAL_ROLE);
        return template;
    }
}
