/*
 * Drives a bulk load run by InsertEntitlementMicroEngine using the inherited packet splitting,
 * with a seventeen-name template. Every packet that getNextPacket hands out is also kept in
 * packagesFor2ndCicle. getDependencyPackages returns that same live list, so it holds everything
 * handed out so far.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertEntitlementMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;

import java.util.ArrayList;
import java.util.List;

public class InsertEntitlementDispatcher extends BulkLoadDispatcher {

	public static String NAME                	= "NAME";
	public static String CODE                	= "CODE";
	public static String DESCRIPTION         	= "DESCRIPTION";
	public static String TYPE                	= "TYPE";
	public static String PERMISSION_TYPE	    = "PERMISSION_TYPE";
	public static String APPLICATION         	= "APPLICATION";
	public static String ADMINISTRATIVE		    = "ADMINISTRATIVE";
	public static String LANGUAGE			    = "LANGUAGE";
	public static String PARENT_NAME         	= "PARENT_NAME";	
	public static String PARENT_CODE         	= "PARENT_CODE";
	public static String PARENT_TYPE         	= "PARENT_TYPE";
	public static String PARENT_APPLICATION  	= "PARENT_APPLICATION";
	public static String OWNER_CODE          	= "OWNER_CODE";
	public static String SCOPE_TYPE          	= "SCOPE_TYPE";
	public static String ENTITLEMENT_FAMILY     = "ENTITLEMENT_FAMILY";
	public static String BUSINESS_NAME          = "BUSINESS_NAME";
	public static String BUSINESS_POLICY        = "BUSINESS_POLICY";

	/**
	 * This template is static and shared by all instances. getTemplate builds a new template on
	 * every call instead, so this one stays empty.
	 */
	public static XLSTemplate template = new XLSTemplate();

	/**
	 * Grows by one entry per getNextPacket call; nothing in this class removes entries.
	 */
	public List<Packet> packagesFor2ndCicle = new ArrayList<Packet>();

	/**
	 * Names the engine by its class literal, so a rename of that class is picked up.
	 */
	public String getEngineJobClassName() {
		return InsertEntitlementMicroEngine.class.getName();
	}

	public XLSTemplate getTemplate() {

		// Built fresh on each call; the add order below puts NAME first and BUSINESS_POLICY
		// seventeenth.
		XLSTemplate template = new XLSTemplate();
		template.createSheet()
				.add(NAME               )
				.add(CODE               )
				.add(DESCRIPTION        )
				.add(TYPE               )
	            .add(PERMISSION_TYPE	)
				.add(APPLICATION        )
				.add(ADMINISTRATIVE     )
				.add(LANGUAGE           )
				.add(PARENT_NAME        )
				.add(PARENT_CODE        )
				.add(PARENT_TYPE        )
	            .add(PARENT_APPLICATION )
	            .add(OWNER_CODE			)
				.add(SCOPE_TYPE         )
				.add(ENTITLEMENT_FAMILY )
				.add(BUSINESS_NAME      )
				.add(BUSINESS_POLICY    );

		return template;
	}

    @Override
    public Packet getNextPacket()
    {
        // The packet is recorded before it is returned, so getDependencyPackages already includes
        // it when the caller receives it.
        Packet packetFor1ndCicle = super.getNextPacket();
        packagesFor2ndCicle.add(packetFor1ndCicle);
        return packetFor1ndCicle;
    }
    
    
    @Override
    public List<Packet> getDependencyPackages()
    {
        // Returns the field itself, not a copy, so later getNextPacket calls also show up in a
        // list obtained earlier.
        return packagesFor2ndCicle;
    }	
    
    
    public void end(List<JobProperty> jobProperties) {
    }
}
