/*
 * Splits a bulk-load spreadsheet of application access rows into one packet per application
 * instead of using the inherited batching. beforeStart drains every row from the reader and groups
 * rows by their APPLICATION value in a map. It wraps each group in an
 * InsertApplicationAccessPacket stamped with one shared start time and queues it, and only then
 * hands over to the parent's beforeStart. getNextPacket pops that queue and records each packet
 * handed out. getDependencyPackages returns that record, so the record is complete only after the
 * queue has been drained.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertApplicationAccessMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertApplicationAccessPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

public class InsertApplicationAccessDispatcher extends BulkLoadDispatcher
{

    public static String NAME = "NAME";
    public static String CODE = "CODE";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String TYPE = "TYPE";
    public static String PERMISSION_TYPE = "PERMISSION_TYPE";
    public static String APPLICATION = "APPLICATION";
    public static String EXTERNAL_REF = "EXTERNAL_REF";
    public static String FULFILLMENT = "FULFILLMENT";
    public static String PUBLISH = "PUBLISH";
    public static String PARENT_NAME = "PARENT_NAME";
    public static String PARENT_CODE = "PARENT_CODE";
    public static String PARENT_TYPE = "PARENT_TYPE";
    public static String PARENT_PERMISSION_TYPE = "PARENT_PERMISSION_TYPE";
    public static String PARENT_APPLICATION = "PARENT_APPLICATION";
    public static String RIGHT_NAME = "RIGHT_NAME";
    public static String RIGHT_CONTENT = "RIGHT_CONTENT";
    public static String RIGHT_MV = "RIGHT_MV";
    public static String RIGHT_REQUIRED = "RIGHT_REQUIRED";
    public static String RIGHT_DEFAULT_VALUE = "RIGHT_DEFAULT_VALUE";
    public static String OWNER_CODE = "OWNER_CODE";

    public static XLSTemplate template = new XLSTemplate();
    /**
     * Set once in beforeStart to the current time in milliseconds as a string, and passed to every
     * packet of the run.
     */
    private String startTime;
    /**
     * Groups rows by application name; it is rebuilt on each beforeStart call.
     */
    private HashMap<String, List<BulkRow>> map;

    // raggruppa le righe per applicazione e crea un packet per ciascuna applicazione
    public List<Packet> packagesFor2ndCicle = new ArrayList<Packet>();
    /**
     * Filled in beforeStart and emptied by getNextPacket. Packets leave in map key order, which a
     * HashMap does not tie to row order.
     */
    public Queue<InsertApplicationAccessPacket> queue = new LinkedList<InsertApplicationAccessPacket>();

    public InsertApplicationAccessDispatcher()
    {
    }

    public String getEngineJobClassName()
    {
        return InsertApplicationAccessMicroEngine.class.getName();
    }

    public XLSTemplate getTemplate()
    {

        XLSTemplate template = new XLSTemplate();
        // OWNER_CODE is added after PARENT_APPLICATION and before RIGHT_NAME, not in field order.
        // A new template is built on each call, so each packet made in beforeStart gets its own.
        template.createSheet().add(NAME).add(CODE).add(DESCRIPTION).add(TYPE).add(PERMISSION_TYPE).add(APPLICATION).add(EXTERNAL_REF).add(FULFILLMENT).add(PUBLISH).add(PARENT_NAME).add(PARENT_CODE).add(PARENT_TYPE).add(PARENT_PERMISSION_TYPE).add(PARENT_APPLICATION).add(OWNER_CODE).add(RIGHT_NAME).add(RIGHT_CONTENT).add(RIGHT_MV).add(RIGHT_REQUIRED).add(RIGHT_DEFAULT_VALUE);
        return template;
    }

    @Override
    protected void beforeStart(XlsUtil xlsUtil) throws Exception
    {

        map = new HashMap<String, List<BulkRow>>();

        startTime = String.valueOf(System.currentTimeMillis());

		while(xlsUtil.hasNextRow()) {
	
			BulkRow row = xlsUtil.getNextRow();
			String application = (String)row.get(APPLICATION); // il record di una applicazione gli finisce in un array
			// Rows with a null or empty APPLICATION are dropped and go into no packet.
			if (application == null || "".equals(application))
				continue;
			
			// Example: rows with APPLICATION A, B, A give {A: [row1, row3], B: [row2]}, so two
			// packets are queued.
			if (map.get(application) != null) {
	            map.get(application).add(row);
			} else {
	            List<BulkRow> rowToAdd = new ArrayList<BulkRow>();
	            rowToAdd.add(row);
	            map.put(application, rowToAdd);
			}
		}

		Iterator<String> iterator = map.keySet().iterator(); // all elements to process
		while (iterator.hasNext()) {
			String application = iterator.next();
			List<BulkRow> elements = map.get(application);

			BulkLoadPacket bp = new BulkLoadPacket(new Packet(elements), errorMessages, getTemplate()); // creo un nuovo packet con dentro tutti i record relativi ad una applicazione
			queue.add(new InsertApplicationAccessPacket(bp, startTime, application)); // infila tutti i packet in una queue
		}
		
		super.beforeStart(xlsUtil);
    }    
    
    @Override
    public Packet getNextPacket()
    {
    	InsertApplicationAccessPacket packetFor1ndCicle = null;
    	try {
    		// remove throws NoSuchElementException on an empty queue; that is turned into null,
    		// the end-of-packets result.
    		packetFor1ndCicle = queue.remove();
    	} catch (NoSuchElementException e) {
    		return null;
    	}
        packagesFor2ndCicle.add(packetFor1ndCicle); // singolo packet
        return packetFor1ndCicle;
    }

    @Override
    public List<Packet> getDependencyPackages()
    {
    	// ritorna tutti i packet distribuiti
        return packagesFor2ndCicle;
    }
}
