/*
 * Removes resource assignments from organisational units, one spreadsheet row at a time. For each
 * BulkRow in the packet, doWork reads the OU code, resource name, type, family and an optional
 * hierarchy flag, and rejects a row that lacks a required field. It then resolves the OU, family,
 * type and resource, in that order, through one GroupResourceDAO, since the type lookup needs the
 * family id and the resource lookup needs both ids. It confirms that the resource is assigned to
 * the OU before removing it and commits per row. Each failure is recorded against the row number
 * in the packet's shared ErrorMessages, which is returned, and processing moves on to the next
 * row.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveResourceFromOUDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.group.GroupResourceDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveResourceFromOUMicroEngine extends BulkLoadMicroEngine {
    public ErrorMessages doWork(Properties runningProperties, Packet packet) throws Exception {
        BulkLoadPacket iuPacket = (BulkLoadPacket)packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();
        String dbUser = (String)runningProperties.get(JobKey.DBUSER.getValue());
        for(int i=0;i<packet.getSize();i++) {
            BulkRow row = (BulkRow)packet.getElement(i);
            
            String code = (String)row.get(RemoveResourceFromOUDispatcher.CODE);
            String name = (String)row.get(RemoveResourceFromOUDispatcher.NAME);
            String type = (String)row.get(RemoveResourceFromOUDispatcher.TYPE);
            String family = (String)row.get(RemoveResourceFromOUDispatcher.FAMILY);
            String hierarchy = (String)row.get(RemoveResourceFromOUDispatcher.HIERARCHY);
            // Only the text TRUE, in any letter case, turns this on; an empty cell or any other
            // value such as "yes" leaves it false, and the flag is passed straight to
            // removeResource.
            boolean hier = false;
            // The four required fields are checked in this order and only the first missing one is
            // reported, so a row lacking both code and name gets the single message "OrgUnit code
            // missing".
            if(isEmpty(code)) {
            	errorMessages.addMessage("Error. OrgUnit code missing.", row
						.getRowNumber());
            	continue;
            }
            if(isEmpty(name)) {
            	errorMessages.addMessage("Error. Resource name missing.", row
						.getRowNumber());
            	continue;
            }
            if(isEmpty(type)) {
            	errorMessages.addMessage("Error. Resource type missing.", row
						.getRowNumber());
            	continue;
            }
            if(isEmpty(family)) {
            	errorMessages.addMessage("Error. Resource family missing.", row
						.getRowNumber());
            	continue;
            }
            
            if( (!isEmpty(hierarchy)) && hierarchy.equalsIgnoreCase("TRUE")) {
            	hier = true;
            }
        

            // A new DAO per row lets each row commit or roll back on its own; setConnection sits
            // inside the try, so a connection failure is caught below and reported as the generic
            // row error.
            GroupResourceDAO dao = new GroupResourceDAO(logger);
            try{
    			dao.setConnection(true, dbUser,"batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
    			GroupBean ouBean = new GroupBean();
    			// The OU is looked up by code within the fixed hierarchy id 1, the same id the
    			// entitlement engine uses for a user's OU.
    			ouBean.setHierarchy_id(1L);
    			ouBean.setCode(code);
    			try{
    				// Any BackendException from checkAB is reported as "not found"; the continue
    				// still passes through the finally block, so rollback(true) runs for this row.
    				ouBean = (GroupBean)dao.checkAB(ouBean, true);
    			}catch(BackendException e){
    				logger.error(e);
    				errorMessages.addMessage("Error. OrgUnit ["+code+"] not found.", row
    						.getRowNumber());
    				continue;
    			}
    			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
    			resFamilyBean.setName(family);
    			try {
    				resFamilyBean = (ResourceFamilyBean)dao.checkAB(resFamilyBean, true);
    			}catch(BackendException e){
    				logger.error(e);
    				errorMessages.addMessage("Error. Resource Family ["+family+"] not found.", row
    						.getRowNumber());
    				continue;
    			}
				
    			ResourceTypeBean resTypeBean = new ResourceTypeBean();
    			resTypeBean.setName(type);
    			// The type is looked up under the family id just resolved, so a type name that
    			// exists only under another family is reported as not found.
    			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
    			try {
    				resTypeBean = (ResourceTypeBean)dao.checkAB(resTypeBean, true);
    			}catch(BackendException e){
    				logger.error(e);
    				errorMessages.addMessage("Error. Resource Type ["+type+"] not found.", row
    						.getRowNumber());
    				continue;
    			}
    			
    			ResourceBean resBean = new ResourceBean();
    			resBean.setName(name);
    			
    			resBean.setResourcefamily_id(resFamilyBean.getId());
    			resBean.setResourcefamily_name(family);
    			
    			resBean.setResourcetype_id(resTypeBean.getId());
    			resBean.setResourcetype_name(type);
    			
    			try{
    				resBean = (ResourceBean)dao.checkAB(resBean, true);
    			}catch(BackendException e){
    				logger.error(e);
    				errorMessages.addMessage("Error. Resource ["+name+"] Type "+type+ " Family "+family+" not found.", row
    						.getRowNumber());
    				continue;
    			}
    			
    			BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
    			try {
    				blResource = dao.findResource(resBean, ouBean, "1", new Paging());
    			} catch(BackendException e) {
    				logger.error(e);
    				errorMessages.addMessage("Error finding Resource "+name+" for OrgUnit "+code, row.getRowNumber());
    				continue;
    			}
    	     	
          		// Only a non-null empty result stops the row here as "not assigned"; any other
          		// result lets the removal go ahead.
          		if(blResource!=null && blResource.size()<1) {
          			errorMessages.addMessage("Error. Resource " + name +
        							" is not assigned to the OU "+code, row
								.getRowNumber());
          			continue;
          		}
          		
    			BeanList<ResourceBean> bl = new BeanList<ResourceBean>();
    			bl.add(resBean);
    			try {
    				// The resolved resource goes in as a one-element list, together with the
    				// hierarchy flag parsed from the row.
    				dao.removeResource(ouBean, bl, hier, "1");
    			} catch (BackendException e) {
      				logger.error(e);
      				errorMessages.addMessage("Error removing Resource ["+name+"] from OU "+code, row.getRowNumber());
      				continue;		
      			}
      			
      			// The finally block still calls rollback(true) after this commit; it runs on every
      			// way out of the try, whether success, continue or exception.
      			dao.commit();
    			
	        } catch(Exception e) {
	        	logger.error(e);
				errorMessages.addMessage("Error removing Resource.", row
							.getRowNumber());
				
			} finally {
				dao.rollback(true);
			}
        				
        }
        return errorMessages;
    }
}
