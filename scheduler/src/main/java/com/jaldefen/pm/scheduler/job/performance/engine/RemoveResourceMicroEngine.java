/*
 * Deletes resource records outright, one spreadsheet row at a time, reading name, type and family
 * with the column keys of the insert-resource dispatcher. For each row doWork checks the three
 * fields, opens a ResourceDAO, looks the resource up by name, family name and type name, deletes
 * it and commits. Each failure is added to the packet's ErrorMessages under the row number, and
 * the loop moves on. Unlike the OU and entitlement removal engines, it resolves no family or type
 * ids first.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertResourceDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.ResourceDAO;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveResourceMicroEngine extends BulkLoadMicroEngine {
    public ErrorMessages doWork(Properties runningProperties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket)packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String)runningProperties.get(JobKey.DBUSER.getValue());
        for(int i=0;i<packet.getSize();i++) {
            BulkRow row = (BulkRow)packet.getElement(i);
            
            String name = (String)row.get(InsertResourceDispatcher.NAME);
            String type = (String)row.get(InsertResourceDispatcher.TYPE);
            String family = (String)row.get(InsertResourceDispatcher.FAMILY);

	        // Only the first missing field is reported for a row.
	        if(isEmpty(name)) {
	        	errorMessages.addMessage("Resource name missing.", row
						.getRowNumber());
	        	continue;
	        }
	        if(isEmpty(type)) {
	        	errorMessages.addMessage("Resource type missing.", row
						.getRowNumber());
	        	continue;
	        }
	        if(isEmpty(family)) {
	        	errorMessages.addMessage("Resource family missing.", row
						.getRowNumber());
	        	continue;
	        }

        	ResourceDAO dao = new ResourceDAO(logger);       	
        	try{       		
        		dao.setConnection(true,dbUser,"batch","BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
        		ResourceBean resBean = new ResourceBean();
        		resBean.setName(name);
    			resBean.setResourcefamily_name(family);
    			resBean.setResourcetype_name(type);
        		
        		try {
        			// A BackendException here is reported as "not unique" and is not logged; a
        			// lookup that returns a bean without a positive id is treated below as not
        			// found.
        			resBean = (ResourceBean)dao.checkAB(resBean, false);
        		} catch (BackendException e) {
        			errorMessages.addMessage("Resource ["+name+"] not unique.", row.getRowNumber());
        			continue;		
    	        }
        		// Example: an id of null, 0 or -1 counts as not found.
        		if(resBean.getId()==null || resBean.getId()<=0){
        			errorMessages.addMessage("Resource ["+name+"] not found.", row.getRowNumber());
        			continue;
        		}
        		
        		try {
        			dao.deleteResource(resBean);
        		} catch (Exception e) {
        			errorMessages.addMessage("Error removing Resource ["+name+"].", row.getRowNumber());
					continue;		
        		}      	
    			
    			dao.commit();
        				
        	} catch(Exception e) {
        		logger.error(e);
				errorMessages.addMessage("Error removing Resource.", row.getRowNumber());
			}  finally {
				// This runs on every exit from the try, including after a successful commit.
				dao.rollback(true);
			}
        }         
        return errorMessages;
    }
}
