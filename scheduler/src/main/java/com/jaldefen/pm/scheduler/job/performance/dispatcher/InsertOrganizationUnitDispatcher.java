/*
 * Drives a bulk load of organization units run by InsertOrganizationUnitMicroEngine, with a
 * four-name template. Before the parent's setup, beforeStart opens a GroupDAO connection and makes
 * sure a group with code -undefined- exists in hierarchy 1, creating it under group 1 if the
 * lookup finds none. getNextPacket records each packet it hands out, and getDependencyPackages
 * returns that list.
 */
package com.jaldefen.pm.scheduler.job.performance.dispatcher;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.engine.InsertOrganizationUnitMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.profilemanager.backend.dao.group.GroupDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.HierarchyBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.List;

public class InsertOrganizationUnitDispatcher extends BulkLoadDispatcher {

    public static String NAME = "NAME";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String CODE = "CODE";	    
    public static String PARENT_CODE = "PARENT_CODE";

    public static XLSTemplate template = new XLSTemplate();

    public List<Packet> packagesFor2ndCicle = new ArrayList<Packet>();

    public String getEngineJobClassName() {
        return InsertOrganizationUnitMicroEngine.class.getName();
    }

    public XLSTemplate getTemplate() {

        XLSTemplate template = new XLSTemplate();
        template.createSheet()
                .add(NAME)
                .add(DESCRIPTION)
                .add(CODE)
                .add(PARENT_CODE);
        return template;
    }

    @Override
    public Packet getNextPacket() {
        Packet packetFor1ndCicle = super.getNextPacket();
        packagesFor2ndCicle.add(packetFor1ndCicle);
        return packetFor1ndCicle;
    }
    @Override
    protected void beforeStart(XlsUtil xlsUtil) throws Exception {
    	GroupDAO dao = new GroupDAO(logger);

		try {
			// The connection is opened with the inherited dbUser and must be closed, which the
			// finally block below does on every path.
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			// ensure the technical OrgUnit that collects orphan OrgUnits exists
			GroupBean undefGroup = new GroupBean();
			undefGroup.setHierarchy_id( 1L );
			undefGroup.setCode("-undefined-");
			
			try {
				// A result id of 1 or more is taken to mean the group exists. If the lookup
				// throws, undefGroup keeps the bean built above and the id test below decides
				// whether to insert.
				undefGroup = (GroupBean) dao.checkAB(undefGroup, false);
			} catch ( BackendException e ) {
				errorMessages.addMessage( "OrgUnit's code [" + undefGroup.getCode() + "] not unique." );				
			}			
			
			if ( undefGroup.getId() == null || undefGroup.getId() < 1 ) {
				
				undefGroup.setName("-undefined-");
				undefGroup.setDescription("Technical OrgUnit. Contains orphan OrgUnits");
				
				GroupBean rootGroup = new GroupBean();
				rootGroup.setId( 1L );
				
				try {
					// Inserted under group id 1 in hierarchy 1 and committed at once, so the group
					// is stored before super.beforeStart runs.
					dao.insert( undefGroup, rootGroup, new HierarchyBean( 1L ), false, false, "1" );
					dao.commit();
				} catch ( BackendException e ) {
					errorMessages.addMessage( "Error creating OrgUnit [" + undefGroup.getCode() + "]." );				
				}
			}
			
			
		} catch (Exception e) {
		} finally {
			// Runs whether or not setup failed. Any other exception from the block above is caught
			// with no message, and super.beforeStart still runs afterwards.
			dao.closeConnection();
		}
        
        super.beforeStart(xlsUtil);
    }    
    
    @Override
    public List<Packet> getDependencyPackages()
    {
    	// ritorna tutti i packet distribuiti
        return packagesFor2ndCicle;
    }
}
