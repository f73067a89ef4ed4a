/*
 * Loads organization units from bulk-load rows into hierarchy 1 in two passes, chosen once per
 * packet. A packet without the dependency-packet key goes through firstLoop. firstLoop inserts
 * each unit, or updates name and description when the code exists, and places new units under
 * their parent if that parent already exists, otherwise under id 1. A packet with the key goes
 * through secondLoop, which moves each existing unit under the parent named in its row, falling
 * back to the "-undefined-" unit. Both passes open a GroupDAO connection per row, read the dbUser
 * field that doWork sets first, and report per-row errors to the packet's ErrorMessages.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertOrganizationUnitDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.group.GroupDAO;
import com.jaldefen.profilemanager.backend.hbean.Group;
import com.jaldefen.profilemanager.backend.hbean.Hierarchy;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.HierarchyBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class InsertOrganizationUnitMicroEngine extends BulkLoadMicroEngine {
	
	/**
	 * Assigned by doWork before the row loop and read by both passes; the passes depend on doWork
	 * having set it first.
	 */
	private String dbUser;
	
	public InsertOrganizationUnitMicroEngine() {
        super();
    }
    
    @Override
    public ErrorMessages doWork(Properties properties, Packet packet)
        throws Exception {
        BulkLoadPacket blpacket = (BulkLoadPacket)packet;
        ErrorMessages errorMessages = blpacket.getErrorMessages();

        dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        // Only the presence of the key is checked, not its value, and the choice applies to every
        // row of the packet.
        boolean dependencyPacket = 
                properties.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());

        for (int i = 0; i < packet.getSize(); i++) {
            BulkRow row = (BulkRow)packet.getElement(i);
        	
          if (!dependencyPacket) {
            firstLoop(row, errorMessages);
          } else {
            secondLoop(row, errorMessages);
          }

        }
        return errorMessages;

    }

	/**
	 * First pass: creates or updates one unit per row, matching rows to units by code within
	 * hierarchy 1.
	 */
	private void firstLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {
        
        String name = (String)row.get(InsertOrganizationUnitDispatcher.NAME);
        String description = (String)row.get(InsertOrganizationUnitDispatcher.DESCRIPTION);
        String code = (String)row.get(InsertOrganizationUnitDispatcher.CODE);
        String parent_code = (String)row.get(InsertOrganizationUnitDispatcher.PARENT_CODE);
        
        if (isEmpty(name)) {
          errorMessages.addMessage("OrgUnit name missing.", row.getRowNumber());
          return;
        }
        // A row with a name but no code is skipped without any message, unlike a row missing its
        // name.
        if (isEmpty(code)) {
          return;
        }

        GroupDAO dao = new GroupDAO(logger);
        try {
        	dao.setConnection(true,dbUser,"batch","BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
            GroupBean groupBean = new GroupBean();
            // The lookup key is hierarchy 1 plus code; a BackendException here is reported as a
            // duplicate code.
            try{
              groupBean.setHierarchy_id(Long.valueOf(1));
              groupBean.setCode(code);
              groupBean = (GroupBean)dao.checkAB(groupBean, false);
            } catch (BackendException ex) {
              errorMessages.addMessage("OrgUnit code [ " + code + " ] not unique.", row.getRowNumber());
              return;
            }
            groupBean.setName(name);
            groupBean.setDescription(description);

            // An existing unit only gets its name and description updated; the parent code is not
            // used in this branch.
            if (groupBean.getId()!=null && groupBean.getId().longValue()>0) {
               try {
                   dao.update(groupBean, null, "1");
              } catch (BackendException bex) {
                  errorMessages.addMessage("Error updating OrgUnit [ " + code + " ].", row.getRowNumber());
                  return;
              }
            } else {            	
              Group groupParent = new Group();
              // A parent that cannot be resolved, whether not found or failing the lookup, is not
              // reported; its exception is swallowed.
              if(parent_code != null && !parent_code.isEmpty())  {
            	  groupParent.setHierarchy(new Hierarchy(1L));
            	  groupParent.setCode(parent_code);
            	  try {
            		groupParent = (Group) dao.getCntSQL().cmdHome.checkID(groupParent, false);
            	  } catch (BackendException bex) {
            		  // unresolved parent: the root is used below
            	  }
              }
              
              GroupBean parentGroup = new GroupBean();
              parentGroup.setHierarchy_id(1L);
              // A null key means no parent was resolved, so id 1 is used. Example: parent code
              // "HR" not loaded yet puts the new unit under id 1, and the dependency pass can move
              // it under "HR" later.
              if (groupParent.getKey() == null)
            	  parentGroup.setId(1L);
              else
            	  parentGroup.setId(groupParent.getId());
              try {
                  groupBean = dao.insert(groupBean, parentGroup, new HierarchyBean(Long.valueOf(1)), 
                                                    false, false, "1");
              } catch (BackendException bex) {
                  errorMessages.addMessage("Error inserting OrgUnit [ " + code + " ].", row.getRowNumber());
                  return;
              }
            }
            // The session is cleared after the commit so objects loaded for this row are not kept
            // for the next one.
            dao.commit();
            dao.getCntSQL().cmdHome.getSession().clear();
        } catch (BackendException e) {
                logger.error(e);
                errorMessages.addMessage("Error inserting OrgUnit [ " + code + " ].", row.getRowNumber());
                return;                
        } finally {
            // Runs on every exit, including the early returns that skip the commit.
            dao.rollback(true);
        }
    }
    
   /**
    * Second pass: reattaches an already stored unit to the parent given by its row.
    */
   private void secondLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {
        
        String code = (String)row.get(InsertOrganizationUnitDispatcher.CODE);
        String parent_code = (String)row.get(InsertOrganizationUnitDispatcher.PARENT_CODE);
        
        if (code == null || code.equals("")) {
          errorMessages.addMessage("OrgUnit code missing.", row.getRowNumber());
          return;
        }
        // A row without a parent code has nothing to move and is skipped silently.
        if (parent_code == null || parent_code.equals(""))
            return;
                
        GroupDAO dao = new GroupDAO(logger);
        try {
        	dao.setConnection(true,dbUser,"batch","BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
        	Group groupChild = new Group();
        	groupChild.setHierarchy(new Hierarchy(1L));
        	groupChild.setCode(code);
			try{
				groupChild = (Group) dao.getCntSQL().cmdHome.checkID(groupChild, true);
			} catch (BackendException ex) {
				errorMessages.addMessage("OrgUnit code [" + code + "] not unique.", row.getRowNumber());
				return;
			}
			// A null key means no unit has this code in hierarchy 1.
			if (groupChild.getKey() ==null) {
			  errorMessages.addMessage("OrgUnit [" + code + "] not found.", row.getRowNumber());
			  return;
			} else {
				// Se il gruppo è già figlio del parent, esco.
				if(groupChild.getParent().getCode().equalsIgnoreCase(parent_code))
					return;
        	}

			Group groupParent = new Group();
			groupParent.setHierarchy(new Hierarchy(1L));
			groupParent.setCode(parent_code);
			try{
				groupParent = (Group) dao.getCntSQL().cmdHome.checkID(groupParent, false);
			} catch (BackendException ex) {
				errorMessages.addMessage("OrgUnit Parent's code [" + parent_code + "] not unique.", row.getRowNumber());
				return;
			}
			
			// Se non ho il parent o ho un ciclo nella gerarchia, setto il parent undefined.
			if (groupParent.getKey() ==null || (groupParent.getCode() != null && groupParent.getCode().equals(groupChild.getCode()))) {
				// The replacement parent is only looked up by the code "-undefined-", not created
				// here. The self-reference test compares codes exactly, so row code "A" with
				// parent "A" resolves to A itself and is sent here.
				groupParent = new Group();
				groupParent.setHierarchy(new Hierarchy(1L));
				groupParent.setCode("-undefined-");
				try{
					groupParent = (Group) dao.getCntSQL().cmdHome.checkID(groupParent, true);
				} catch (BackendException ex) {
					errorMessages.addMessage("OrgUnit Parent's code [" + parent_code + "] not unique.", row.getRowNumber());
					return;
				}			
			}
			
            // Errors from the move are reported with the child's name and code and the chosen
            // parent's code.
            try {
            	dao.moveGroup(groupChild, groupParent);
            } catch (BackendException bex) {
                errorMessages.addMessage("Error assigning OrgUnit " + groupChild.getName() + "[" 
                                         + groupChild.getCode() + "] to Parent OrgUnit [" 
                                         + groupParent.getCode() + "].", row.getRowNumber());
                return;
            }
            // Commit and session clear happen only after a successful move.
            dao.commit();
            dao.getCntSQL().cmdHome.getSession().clear();
        
        } catch (Exception ex) {
                logger.error(ex);
                errorMessages.addMessage("Error assigning OrgUnit [" + code +"] to its parent.", row.getRowNumber());
        } finally {
            dao.rollback(true);
        }
    }
     
   /**
    * Does the same reparenting through GroupBean, checkAB and update. When the "-undefined-" unit
    * is missing, it is created under id 1 first. Exceptions are rethrown instead of being logged.
    */
   @SuppressWarnings("unused")
private void secondLoop_old(BulkRow row, ErrorMessages errorMessages) throws BackendException {
        
        String code = (String)row.get(InsertOrganizationUnitDispatcher.CODE);
        String parent_code = (String)row.get(InsertOrganizationUnitDispatcher.PARENT_CODE);
        
        if (code == null || code.equals("")) {
          errorMessages.addMessage("OrgUnit code missing.", row.getRowNumber());
          return;
        }        
        GroupDAO dao = new GroupDAO(logger);
        try {
            dao.setConnection(true,dbUser,"batch","BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());

            GroupBean groupChild = new GroupBean();
            groupChild.setHierarchy_id(Long.valueOf(1));
            groupChild.setCode(code);
            try{
                groupChild = (GroupBean)dao.checkAB(groupChild, false);
            } catch (BackendException ex) {
                errorMessages.addMessage("OrgUnit code [" + code + "] not unique.", row.getRowNumber());
                return;
            }
            if (groupChild.getId() == null || groupChild.getId().longValue() < 1) {
                errorMessages.addMessage("OrgUnit [" + code + "] not found.", row.getRowNumber());
                return;
            }        
            GroupBean groupParent = null;
            // The parent check comes after the child lookup, so a missing child is reported even
            // when the row has no parent code.
            if (parent_code == null || parent_code.equals(""))
              return;
            groupParent = new GroupBean();
            groupParent.setHierarchy_id(Long.valueOf(1));
            groupParent.setCode(parent_code);
            try{
                groupParent = (GroupBean)dao.checkAB(groupParent, false);
            } catch (BackendException ex) {
                errorMessages.addMessage("OrgUnit Parent's code [" + parent_code + "] not unique.",
                                         row.getRowNumber());
                return;
            }

            if (groupParent.getId()==null || groupParent.getId().longValue()<1) {
              GroupBean undefGroup = new GroupBean();
              undefGroup.setHierarchy_id(Long.valueOf(1));
              undefGroup.setCode("-undefined-");
              try {
                undefGroup = (GroupBean)dao.checkAB(undefGroup, false);
              } catch (BackendException ex) {
                errorMessages.addMessage("OrgUnit's code [" + undefGroup.getCode() + "] not unique.",
                                         row.getRowNumber());
                return;
              }
              // The fallback unit is created under id 1, with a fixed name and description, only
              // when its lookup returns no stored id.
              if (undefGroup.getId()==null || undefGroup.getId().longValue()<1) {
                undefGroup.setName("-undefined-");
                undefGroup.setDescription("Technical OrgUnit. Contains orphan OrgUnits");
                GroupBean rootGroup = new GroupBean();
                rootGroup.setId(Long.valueOf(1));
                try {
                   dao.insert(undefGroup, rootGroup, new HierarchyBean(Long.valueOf(1)), 
                                                    false, false, "1");
                } catch (BackendException bex) {
                    errorMessages.addMessage("Error creating OrgUnit [" + undefGroup.getCode() + "].",
                                             row.getRowNumber());
                    return;
                }
              }
              groupParent = undefGroup;              
              try {
                dao.update(groupChild, groupParent, "1");
              } catch (BackendException bex) {
                  errorMessages.addMessage("Error assigning OrgUnit " + groupChild.getName() + "[" 
                                           + groupChild.getCode() + "] to OrgUnit [" 
                                           + groupParent.getCode() + "].", row.getRowNumber());
                  return;
              }
            } else {
              try {
                  dao.update(groupChild, groupParent, "1");
              } catch (BackendException bex) {
                  errorMessages.addMessage("Error assigning OrgUnit " + groupChild.getName() + "[" 
                                           + groupChild.getCode() + "] to Parent OrgUnit [" 
                                           + groupParent.getCode() + "].", row.getRowNumber());
                  return;
              }
            }
            dao.commit();
            dao.getCntSQL().cmdHome.getSession().clear();
        } catch (Exception ex) {
            // Rethrown unchanged, so any failure ends doWork after the rollback in finally.
            throw ex;
        } finally {
            dao.rollback(true);
        }
    }
    
}
