/*
 * Bulk-load engine that assigns an existing resource to an org unit, one spreadsheet row at a
 * time. Each row must name the unit code and the resource name, type and family. These are
 * resolved in order through GroupResourceDAO.checkAB, with the family's id carried into the type
 * lookup and both ids carried into the resource lookup. A resource the unit already has is skipped
 * with a message; otherwise it is added with the row's hierarchy and inheritance flags and
 * committed. Failures are recorded against the row number in the packet's ErrorMessages and the
 * loop continues.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddResource2OUDispatcher;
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

public class AddResource2OUMicroEngine extends BulkLoadMicroEngine {

	/**
	 * Returns the packet's own ErrorMessages with messages added; each row opens its own DAO and
	 * commits or rolls back before the next row.
	 */
	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
		
		BulkLoadPacket iuPacket = (BulkLoadPacket)packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		
		// reading the user who is running the job
		String dbUser = (String)properties.get(JobKey.DBUSER.getValue());
		
		for (int i = 0; i < packet.getSize(); i++) {
			
			BulkRow row = (BulkRow)packet.getElement(i);
			
			String code = (String)row.get(AddResource2OUDispatcher.CODE);
			
			String name = (String)row.get(AddResource2OUDispatcher.NAME);
			String type = (String)row.get(AddResource2OUDispatcher.TYPE);
			String family = (String)row.get(AddResource2OUDispatcher.FAMILY);
			
			String inheritance = (String)row.get(AddResource2OUDispatcher.INHERITANCE);
			String hierarchy = (String)row.get(AddResource2OUDispatcher.HIERARCHY);

			boolean inher = false;
			boolean hier = false;
			
			// The four required cells are checked before any DAO is created, and only the first
			// missing one is reported for the row.
			if(isEmpty(code)) {
				errorMessages.addMessage("Error. OrgUnit code missing.", row.getRowNumber());
				continue;
			}
			if(isEmpty(name)) {
				errorMessages.addMessage("Error. Resource name missing.", row.getRowNumber());
				continue;
			}
			if(isEmpty(type)) {
				errorMessages.addMessage("Error. Resource type missing.", row.getRowNumber());
				continue;
			}
			if(isEmpty(family)) {
				errorMessages.addMessage("Error. Resource family missing.", row.getRowNumber());
				continue;
			}
			
			// Only text equal to TRUE in any letter case sets the flag; a missing or empty cell,
			// or other text such as "yes", leaves it false.
			if(inheritance != null && !inheritance.equals("") && inheritance.equalsIgnoreCase("TRUE")) {
				inher = true;
			}
			
			if(hierarchy != null && !hierarchy.equals("") && hierarchy.equalsIgnoreCase("TRUE")) {
				hier = true;
			}

//			View/Connect to Database
			GroupResourceDAO dao = new GroupResourceDAO(logger);
			
			// A continue inside this try still runs the finally block, so every row that gets this
			// far ends with rollback(true).
			try {

				// connection management
				dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

				// Read OrgUnit
				GroupBean ouBean = new GroupBean();
				// Org units are looked up by code in hierarchy 1.
				ouBean.setHierarchy_id(1L);
				ouBean.setCode(code);
				
				try {
					ouBean = (GroupBean)dao.checkAB(ouBean, true);
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error. OrgUnit [" + code + "] not found.", row.getRowNumber());
					continue;
				}

				ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
				resFamilyBean.setName(family);

				try {
					
					resFamilyBean = (ResourceFamilyBean)dao.checkAB(resFamilyBean, true);
					
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error. Resource Family [" + family + "] not found.", row.getRowNumber());
					continue;
				}
				
				// The type probe carries the id of the family found above, so the family must be
				// resolved first.
				ResourceTypeBean resTypeBean = new ResourceTypeBean();
				resTypeBean.setName(type);
				resTypeBean.setResourcefamily_id(resFamilyBean.getId());

				try {
					
					resTypeBean = (ResourceTypeBean)dao.checkAB(resTypeBean, true);
					
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error. Resource Type [" + type + "] not found.", row.getRowNumber());
					continue;
				}

				// The resource probe carries the resource name plus the ids and names of the
				// family and type resolved above.
				ResourceBean resBean = new ResourceBean();
				resBean.setName(name);
				resBean.setResourcefamily_id(resFamilyBean.getId());
				resBean.setResourcefamily_name(family);
				resBean.setResourcetype_id(resTypeBean.getId());
				resBean.setResourcetype_name(type);

				try {
					
					resBean = (ResourceBean)dao.checkAB(resBean, true);
					
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error. Resource [" + name + "] Type " + type + " Family " + family + " not found.", row.getRowNumber());
					continue;
				}

//				Finds Resource for this OrgUnit
				BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
				try {
					// A non-empty result means the unit already has this resource; this is
					// reported as a skip, not an error, and nothing is written.
					blResource = dao.findResource(resBean, ouBean, "1", new Paging());
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error finding Resource " + name + " for OrgUnit " + code, row.getRowNumber());
					continue;
				}
				
				if (blResource != null && blResource.size() > 0) {
					errorMessages.addMessage("Skip. Resource " + name + " already assigned to the OU " + code, row.getRowNumber());
					continue;
				}

				BeanList<ResourceBean> bl = new BeanList<ResourceBean>();
			    bl.add(resBean);
				
				try {
					// Adds a one-element list holding the resolved resource, with the parsed
					// hierarchy and inheritance flags.
					dao.addResource(ouBean, bl, hier, inher, "1");
				} catch (BackendException ex) {
					logger.error(ex);
					errorMessages.addMessage("Error adding Resource [" + name + "] to OU " + code , row.getRowNumber());
					continue;
				}
				
				// Reached only after addResource succeeds; every earlier continue leaves the row
				// to the rollback in finally.
				dao.commit();
				
			} catch (Exception ex) {
				// Any other exception is recorded with this generic message and the loop moves on
				// to the next row.
				logger.error(ex);
				errorMessages.addMessage("Error adding Resource.", row.getRowNumber());
			} finally {
				dao.rollback(true);
			}			

		}

		return errorMessages;
	}

}
