/*
 * Carries a packet's rows together with the dispatcher's ErrorMessages and XLSTemplate, so that a
 * micro-engine receiving it can reach both alongside the rows.
 */
package com.jaldefen.pm.scheduler.job.performance;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

/**
 * BulkLoadPacket
 */
public class BulkLoadPacket extends Packet {

    private static final long serialVersionUID = -4521740311884008153L;
    private ErrorMessages errorMessages;
    private XLSTemplate xlsTemplate;

    /**
     * Constructor
     *
     * @param packet        Packet
     * @param errorMessages ErrorMessages
     * @param xlsTemplate   XLSTemplate
     */
    public BulkLoadPacket(Packet packet, ErrorMessages errorMessages, XLSTemplate xlsTemplate) {
        // The superclass is built from the given packet's list, so the new packet carries the same
        // rows.
        super(packet.getList());
        // This is the instance handed in by the dispatcher, shared by all packets produced after
        // one init.
        this.errorMessages = errorMessages;
        this.xlsTemplate = xlsTemplate;
    }

    /**
     * errorMessages
     *
     * @return errorMessages
     */
    public ErrorMessages getErrorMessages() {
        return this.errorMessages;
    }

    /**
     * errorMessages
     *
     * @param errorMessages errorMessages
     */
    public void setErrorMessages(ErrorMessages errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * xls template
     *
     * @return xlsTemplate
     */
    public XLSTemplate getXlsTemplate() {
        return this.xlsTemplate;
    }

    /**
     * xls template
     *
     * @param xlsTemplate xlsTemplate
     */
    public void setXlsTemplate(XLSTemplate xlsTemplate) {
        this.xlsTemplate = xlsTemplate;
    }
}
