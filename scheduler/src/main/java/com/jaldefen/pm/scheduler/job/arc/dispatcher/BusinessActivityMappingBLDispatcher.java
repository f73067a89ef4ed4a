/*
 * Loads a single-sheet workbook for the engine named by getEngineJobClassName, grouping rows by
 * activity code. beforeStart reads every row and collects the rows of each non-empty ACTIVITY_CODE
 * into one list. It wraps each list in a BulkLoadPacket, queues the packets and only then calls
 * the parent's beforeStart. getNextPacket ignores the parent's packet stream and hands out the
 * queued groups one at a time, returning null once the queue is empty.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arc.engine.BusinessActivityMappingBLMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

public class BusinessActivityMappingBLDispatcher extends BulkLoadDispatcher {


	
	public static String ACTIVITY_CODE = "ACTIVITY_CODE";
	public static String ENVIRONMENT = "ENVIRONMENT";
	public static String ROOT = "ROOT";
	public static String COND = "COND";
	public static String ENT_REF = "ENT_REF";
	public static String ENT_PARENT_REF = "ENT_PARENT_REF";
	public static String TYPE = "TYPE";
	public static String PERMISSION = "PERMISSION";
	public static String PERMISSION_APP = "PERMISSION_APP";
	public static String PERMISSION_TYPE = "PERMISSION_TYPE";
	public static String RIGHT = "RIGHT";
	public static String RIGHT_VALUE = "RIGHT_VALUE";

	
	public static XLSTemplate template = new XLSTemplate();
	
	@Override
	public String getEngineJobClassName() {
		return BusinessActivityMappingBLMicroEngine.class.getName();
	}
	
	@Override
	public XLSTemplate getTemplate() {
		
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
					.add(ENVIRONMENT)
					.add(ACTIVITY_CODE)
					.add(ROOT)
					.add(COND)
					.add(ENT_REF)
					.add(ENT_PARENT_REF)
					.add(TYPE)
					.add(PERMISSION)
					.add(PERMISSION_APP)
					.add(PERMISSION_TYPE)
					.add(RIGHT)
					.add(RIGHT_VALUE);
		return template;
	}
	
	private HashMap<String, List<BulkRow>> map;

	@Override
	//metodo che mi carica il foglio numero 1
	protected void beforeStart(XlsUtil xlsUtil)throws Exception {
		
		map = new HashMap<String, List<BulkRow>>();
		
		while (xlsUtil.hasNextRow()){
			BulkRow row = xlsUtil.getNextRow();
			String activityCode = (String) row.get(ACTIVITY_CODE);
			//Ciascuna di queste righe sara' poi letta dal microengine.
			if (activityCode !=null && !"".equals(activityCode)){
					// Example: rows with codes A, B, A and "" give two lists, A with 2 rows and B
					// with 1; rows with a null or empty code are dropped.
					if (map.get(activityCode)!=null){
						map.get(activityCode).add(row);
					}else{
						List<BulkRow> rowToAdd = new ArrayList<BulkRow>();
						rowToAdd.add(row);
						map.put(activityCode, rowToAdd);
					}
			}
		}
		
		// HashMap iteration order decides packet order, so packets need not follow the order of
		// the rows in the sheet.
		for (String activityCode : map.keySet()) {
			List<BulkRow> elements = map.get(activityCode);
			BulkLoadPacket bp = new BulkLoadPacket(new Packet(elements), errorMessages, getTemplate());
			queue.add(bp);
		}
		super.beforeStart(xlsUtil);
	}
	
	/**
	 * Created with the instance, so it already exists before beforeStart fills it.
	 */
	public Queue<Packet> queue = new LinkedList<Packet>();

	@Override
	public Packet getNextPacket() {
		Packet packetFor1ndCicle = null;
		try {
			// remove() throws on an empty queue; the exception is turned into null to signal that
			// no packets are left.
			packetFor1ndCicle = queue.remove();
		} catch(NoSuchElementException ex){
			return null;
		}
		return packetFor1ndCicle;
	}



	
}
