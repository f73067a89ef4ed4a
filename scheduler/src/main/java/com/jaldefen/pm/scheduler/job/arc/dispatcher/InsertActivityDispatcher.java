/*
 * Loads a one-sheet workbook of activities for the engine named by getEngineJobClassName, using
 * the parent's packet reading. getNextPacket records each packet it returns in a list, which
 * getDependencyPackages exposes, so a later pass receives the same packets. end is overridden with
 * an empty body.
 */
package com.jaldefen.pm.scheduler.job.arc.dispatcher;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.arc.engine.InsertActivityMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

import java.util.ArrayList;
import java.util.List;

public class InsertActivityDispatcher extends BulkLoadDispatcher{

	
	/**
	 * The header text is "CODE" and "ACTIVITY", not the field names.
	 */
	public static String ACTIVITY_CODE = "CODE";
	public static String ACTIVITY_NAME = "ACTIVITY";
	public static String ENVIRONMENT = "ENVIRONMENT";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String PARENT_CODE = "PARENT_CODE";
	
	
	
	public static XLSTemplate template = new XLSTemplate();
	public List<Packet> packagesFor2ndCicle = new ArrayList<Packet>();
	
	@Override
	public String getEngineJobClassName() {
		return InsertActivityMicroEngine.class.getName();
	}
	
	@Override
	public XLSTemplate getTemplate() {
		
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
			.add(ACTIVITY_CODE)
			.add(ACTIVITY_NAME)
			.add(ENVIRONMENT)
			.add(DESCRIPTION)
			.add(PARENT_CODE);
		return template;
	}
	
	@Override
	public Packet getNextPacket() {
		Packet packetFor1ndCicle = super.getNextPacket();
		// The list grows by one entry per call.
		packagesFor2ndCicle.add(packetFor1ndCicle);
		return packetFor1ndCicle;
	}
	
	@Override
	public List<Packet> getDependencyPackages() {
		return packagesFor2ndCicle;
	}

	@Override
	public void end(List<JobProperty> jobProperties) {
		// non esegue il loading standard di fine batch
	}


	
}
