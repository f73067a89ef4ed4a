/*
 * Adds one resource to an organisational unit for each spreadsheet row of a batch job, reading the
 * six columns declared by getTemplate. processRow checks the required cells. It then resolves the
 * unit, resource family, resource type and resource one after another through a single
 * GroupResourceDAO. If the resource is already linked to the unit, the row is skipped; otherwise
 * addResource is called and the work is committed. A failure writes "Error." to the output file
 * and a reason to the error file, then ends only that row; a skip writes only a line to the error
 * file.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.group.GroupResourceDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddResource2OU extends ABatch{

	public final static String	COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n(C)Copyright IBM Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Column headers expected in sheet 1; processRow reads the row map with these same keys.
	 */
	private static String	CODE			= "OU_CODE";
	private static String	NAME			= "RESOURCE_NAME";
	private static String	TYPE			= "RESOURCE_TYPE";
	private static String	FAMILY			= "RESOURCE_FAMILY";
	private static String	INHERITANCE		= "INHERITANCE";
	private static String	HIERARCHY		= "HIERARCHY";


	protected String getErrorFileName() {
		return "ADD_RESOURCE2OU";
	}
	
	protected String getOutputFileName() {
		return "ADD_RESOURCE2OU";
	}

	/**
	 * Only sheet 1 has columns; any other sheet number gets an empty list.
	 */
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch(sheetNumber){
			case 1: columnName.add(CODE);
					columnName.add(NAME);
					columnName.add(TYPE);
					columnName.add(FAMILY);
					columnName.add(INHERITANCE);
					columnName.add(HIERARCHY);
					return columnName;
			default:
					return columnName;
		}
	}


	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		
		String code = row.get(CODE);
		String name = row.get(NAME);
		String type = row.get(TYPE);
		String family = row.get(FAMILY);
		String inheritance = row.get(INHERITANCE);
		String hierarchy = row.get(HIERARCHY);
		// Both flags default to false and become true only for the text TRUE in any letter case,
		// so "True" sets them while "yes", "1" or a blank cell leave them false.
		boolean inher = false;
		boolean hier = false;
		
		//FORMAL CHECKS
		
		if (code == null || code.equals("")){
			// The four identifying cells are required; the first blank or absent one ends the row
			// before any database work.
			outWrite("Error.", counterRow);
			errorWrite("Error. OrgUnit code missing.", counterRow);
			return;
		
		}
		
		if (name == null || name.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource name missing.", counterRow);
			return;
		}
		
		if (type == null || type.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource type missing.", counterRow);
			return;
		}
		
		if(family == null || family.equals("")){
			outWrite("Error.", counterRow);
			errorWrite("Error. Resource family missing.", counterRow);
			return;
		}
		
		if (inheritance != null && ! inheritance.equals("")){
			if (inheritance.equalsIgnoreCase("TRUE")){
				inher = true;
			}
		}
		
		if (hierarchy != null && ! hierarchy.equals("")){
			if (hierarchy.equalsIgnoreCase("TRUE")){
				hier = true;
			}
		}
		
		
		// One DAO serves the row: every lookup, the duplicate check and the insert use its
		// connection, and the finally block calls rollback(true) on every exit, so work from a row
		// that returns before commit is rolled back.
		GroupResourceDAO dao = new GroupResourceDAO(logger);
		try{
			dao.setConnection(true, dbUser,"batch","BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			// The unit is looked up by code in hierarchy 1; checkAB returns the stored bean, which
			// replaces the probe so its id reaches findResource and addResource, and any
			// BackendException from it is reported as not found.
			GroupBean ouBean = new GroupBean();
			ouBean.setHierarchy_id(1L);
			ouBean.setCode(code);
			
			try{
				ouBean=(GroupBean)dao.checkAB(ouBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. OrgUnit ["+code+"] not found.", counterRow);
				return;
			}
			
			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
			resFamilyBean.setName(family);
			
			try{
				resFamilyBean = (ResourceFamilyBean)dao.checkAB(resFamilyBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource Family ["+family+"] not found.", counterRow);
				return;
			}
			
			// The type probe carries the id of the family just resolved, so the family lookup must
			// succeed first.
			ResourceTypeBean resTypeBean = new ResourceTypeBean();
			resTypeBean.setName(type);
			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
			
			try{
				resTypeBean = (ResourceTypeBean)dao.checkAB(resTypeBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource Type ["+type+"] not found.", counterRow);
				return;
			}
			
			// The resource probe carries the ids and names of both its family and its type; the
			// bean returned by checkAB is the one that gets assigned.
			ResourceBean resBean = new ResourceBean();
			resBean.setName(name);
			resBean.setResourcefamily_id(resFamilyBean.getId());
			resBean.setResourcefamily_name(family);
			resBean.setResourcetype_id(resTypeBean.getId());
			resBean.setResourcetype_name(type);
			
			try{
				resBean = (ResourceBean)dao.checkAB(resBean, true);
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error. Resource ["+name+"] Type "+ type+ " Family "+ family+ " not found.", counterRow);
				return;
			}
		
			// Any row returned for this resource and unit counts as an existing assignment; that
			// case is a skip, written only to the error file, and nothing is added.
			BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
			try{
				blResource = dao.findResource(resBean,  ouBean,"1", new Paging());
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error finding Resource "+name+" for OrgUnit "+code, counterRow);
				return;
			}
			
			if(blResource!=null && blResource.size()>0){
				errorWrite("Skip. Resource "+name+" already assigned to the OU "+code, counterRow);
				return;
			}
			
			BeanList<ResourceBean> bl = new BeanList<ResourceBean>();
			bl.add(resBean);
			try{
				dao.addResource(ouBean, bl, hier, inher, "1");
			}catch(BackendException be){
				logger.error(be);
				outWrite("Error.", counterRow);
				errorWrite("Error adding Resource ["+name+"] to OU "+code, counterRow);
				return;
			}
	
			// Commit happens only after addResource succeeds; a BackendException from
			// setConnection or commit propagates to the caller after the finally rollback.
			dao.commit();
		}catch(BackendException e){
			throw e;
		}finally {
			dao.rollback(true);
		}
		
		
		return;
	}

	/**
	 * The batch runs a single pass, and processRow does not consult iterationNumber.
	 */
	protected int getTotalIterationNumber() {
		return 1;
	}

}
