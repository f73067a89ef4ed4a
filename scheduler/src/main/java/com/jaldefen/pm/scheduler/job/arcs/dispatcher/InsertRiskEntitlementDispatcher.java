/*
 * Describes an eleven-column single-sheet bulk load whose rows go to
 * InsertRiskEntitlementMicroEngine. The base dispatcher produces the packets, and this class
 * passes each one on unchanged while also storing it in a public list. getDependencyPackages
 * returns that same list, so the dependency cycle reuses the first cycle's packets in the order
 * they were handed out. end is overridden with an empty body, so nothing runs here when the job
 * finishes.
 */
package com.jaldefen.pm.scheduler.job.arcs.dispatcher;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arcs.engine.InsertRiskEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-sheet dispatcher with eleven columns. Every packet it hands out is also kept for the
 * second cycle.
 */
public class InsertRiskEntitlementDispatcher extends BulkLoadDispatcher {
    public   static String SAP_SYSTEM="SAP_SYSTEM";
    public   static String NAME="SAP_AUTHORIZATION";
    public   static String DESCRIPTION="SAP_AUTHORIZATION_DESCRIPTION";
    public final static String TRANSACTION="TRANSACTION";
    public final static String DESCR_TRANSACTION="TRANSACTION_DESCRIPTION";
    public final static String AO_CONDITION="AO_CONDITION";
    public final static String AUTH_OBJ="AUTH_OBJ";
    public final static String FIELD_CONDITION="AO_FIELD_CONDITION";
    public final static String NOME_FIELD="AO_FIELD";
    public final static String VALUE_CONDITION="AO_FIELD_VALUE_CONDITION";
    public final static String VALUE="AO_FIELD_VALUE";

    public static XLSTemplate template=new XLSTemplate();

    public InsertRiskEntitlementDispatcher() {
        super();
    }

    @Override
    public String getEngineJobClassName() {
        return InsertRiskEntitlementMicroEngine.class.getName();
    }

    @Override
    public XLSTemplate getTemplate() {
         // A new template is built on every call. This local variable hides the static field of
         // the same name, so that field is never filled here.
         XLSTemplate template = new XLSTemplate();
         template.createSheet().add(SAP_SYSTEM)
                 .add(NAME)
                 .add(DESCRIPTION)
                 .add(TRANSACTION).add(DESCR_TRANSACTION)
                 .add(AO_CONDITION)
                 .add(AUTH_OBJ)
                 .add(FIELD_CONDITION).add(NOME_FIELD).add(VALUE_CONDITION).add(VALUE);
        return template;
    }

    /**
     * The list grows by one entry on each getNextPacket call. Nothing in this class clears it, so
     * it holds every packet from the start of the run.
     */
    public List<Packet> packagesFor2ndCicle = new ArrayList<Packet>();

    @Override
    public Packet getNextPacket() {
        // Each returned packet is recorded, so the dependency cycle gets the same packets in the
        // same order.
        Packet packetFor1ndCicle = super.getNextPacket();
        packagesFor2ndCicle.add(packetFor1ndCicle);
        return packetFor1ndCicle;
    }

    @Override
    public List<Packet> getDependencyPackages(){
            return packagesFor2ndCicle;
    }

    /**
     * The body is empty, so the base version of end is not called.
     */
    @Override
    public void end(List<JobProperty> jobProperties) {
    }
}
