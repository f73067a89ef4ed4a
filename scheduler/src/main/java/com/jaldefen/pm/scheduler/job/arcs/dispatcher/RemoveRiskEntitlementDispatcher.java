/*
 * Describes a three-column single-sheet bulk load and names RemoveRiskEntitlementMicroEngine as
 * the engine for each row, leaving reading and packet handling to the base dispatcher.
 */
package com.jaldefen.pm.scheduler.job.arcs.dispatcher;

import com.jaldefen.pm.scheduler.job.arcs.engine.RemoveRiskEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * Single-sheet dispatcher whose rows hold NAME, DESCRIPTION and SAP_SYSTEM in that column order.
 * Each row is handled by RemoveRiskEntitlementMicroEngine.
 */
public class RemoveRiskEntitlementDispatcher extends BulkLoadDispatcher {
    public static String NAME = "NAME";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String SAP_SYSTEM="SAP_SYSTEM";

    public static XLSTemplate template=new XLSTemplate();
    public RemoveRiskEntitlementDispatcher(){

    }
    @Override
    public String getEngineJobClassName() {
        return RemoveRiskEntitlementMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
        // A new template is built on every call with the columns in this order. The static
        // template field is left untouched.
        XLSTemplate template = new XLSTemplate();
        template.createSheet()
                .add(NAME)
                .add(DESCRIPTION)
                .add(SAP_SYSTEM);
        return template;
    }
}
