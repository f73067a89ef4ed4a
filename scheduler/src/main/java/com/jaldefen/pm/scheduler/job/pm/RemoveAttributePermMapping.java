/*
 * Deletes attribute-permission mappings named by ATTRIBUTE_NAME and TARGET in two passes over the
 * sheet. The first pass validates each row and groups its row number under the key "name-target",
 * in two maps kept across passes. The second pass deletes each key's mapping once, values first
 * and then the mapping, and drops the key so later rows with the same key do nothing. Errors found
 * in the second pass are written against every row recorded for that key.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.util.AttrPermMappingUtil;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.ibm.igi.mapping.backend.attribute.dao.AttributeMappingDAO;
import com.ibm.igi.mapping.backend.business.interfaces.IAttributePermMappingDirect;
import com.ibm.igi.mapping.common.frontendbean.AttributePermMappingBean;
import com.ibm.igi.mapping.common.frontendbean.AttributePermValueBean;

import common.direct.DirectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveAttributePermMapping extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM"
            + "\n5725-T18"
            + "\n(C)Copyright IBM Corp. 2014-2016."
            + "\nUS Government Users Restricted Rights - Use, duplication or"
            + "\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
            + "\n\n";

	private static String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	private static String TARGET = "TARGET";
	
	/**
	 * Obtained once in the constructor from DirectFactory under the name mappingService; it serves
	 * every lookup and delete.
	 */
	private IAttributePermMappingDirect iAttributePermMappingDirect;
	/**
	 * Keys present here are still pending deletion. secondCicle only tests for presence and takes
	 * the bean to delete from its own lookup.
	 */
	private Map<String, AttributePermMappingBean> attributeBeanMap;
	/**
	 * Row numbers per key; rows 3 and 7 both naming attribute dept with target T1 give "dept-T1"
	 * -> [3, 7], so one error covers both rows.
	 */
	private Map<String, ArrayList<Integer>> attributeRowNumberMap;
	
	public RemoveAttributePermMapping(){
		this.attributeBeanMap = new HashMap<String, AttributePermMappingBean>();
		this.attributeRowNumberMap = new HashMap<String, ArrayList<Integer>>();
		this.iAttributePermMappingDirect = ( IAttributePermMappingDirect ) DirectFactory.getDirectInterface( "mappingService" );
	}
	
	@Override
	protected String getErrorFileName() {
		return "REMOVE_ATTRIBUTE_PERM_MAPPING";
	}
	@Override
	protected String getOutputFileName() {
		return "REMOVE_ATTRIBUTE_PERM_MAPPING";
	}
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch(sheetNumber){
		
			case 1:
				columnName.add(ATTRIBUTE_NAME);
				columnName.add(TARGET);
				return columnName;
			default:
				return columnName;
		}
	}
	
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil,int iterationNumber) throws BackendException {
		
		// getTotalIterationNumber returns 2, so the first pass records every row before the second
		// begins, which relies on the complete maps.
		if(iterationNumber==1){
			firstCicle(counterRow,row,xlsUtil);
		}else{
			secondCicle(counterRow,row,xlsUtil);
		}	
	}
	
	protected void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
		
		// Rows failing this check are recorded in neither map.
		if (!AttrPermMappingUtil.checkData(row, counterRow)) {
			outWrite("Error.",counterRow);
			errorWrite("The attribute name or target is missing. Specify attribute name and target in the ATTRIBUTE_NAME and TARGET of the template.", counterRow);
			return;
		}
				
		String key   = row.get(ATTRIBUTE_NAME) + "-" + row.get(TARGET);
		//Create attribute bean
		AttributePermMappingBean bean = attributeBeanMap.get(key);
		// The bean is built only for the first row with a given key; later duplicates only add
		// their row number.
		if(bean==null){
			bean = AttrPermMappingUtil.constructMappingBean(row);
			attributeBeanMap.put(key, bean);
		}
		ArrayList<Integer> attributeRowNumbers = attributeRowNumberMap.get(key);
		
		if(attributeRowNumbers==null){
			attributeRowNumbers = new ArrayList<Integer>();
		}
		attributeRowNumbers.add(new Integer(counterRow));
		attributeRowNumberMap.put(key,attributeRowNumbers);	
	}
	
	protected void secondCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
		// A fresh DAO and connection are used per row and closed in finally, whether or not the
		// key is still pending.
		AttributeMappingDAO dao = new AttributeMappingDAO(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
	
		String key   = row.get(ATTRIBUTE_NAME) + "-" + row.get(TARGET);
		try{
			dao.setConnection(true, dbUser, "MAPPINGSERVICE", "MAPPINGSERVICE", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			// A key already handled by an earlier row, or never recorded, ends the row here.
			if(attributeBeanMap.get(key)==null) return;
			AttributePermMappingBean bean = null;
			try{
				bean = AttrPermMappingUtil.lookup(iAttributePermMappingDirect, row.get(ATTRIBUTE_NAME), row.get(TARGET), dao);
			}
			catch(BackendException e){
				// A lookup exception is reported as an invalid target, and the key is dropped so
				// its other rows do not repeat the error.
				errorWrite("The target identifier is invalid. Specify a valid target in the " +TARGET + " column of the template.",attributeRowNumberMap.get(key).toArray());
				attributeBeanMap.remove(key);
				attributeRowNumberMap.remove(key);
				return;
			}
			if (bean != null) {
				// Existing values are deleted before the mapping itself, and commit runs only
				// after both deletes.
				BeanList<AttributePermValueBean> existingValueBeans = iAttributePermMappingDirect.getAttributeMappingValues(bean, new AttributePermValueBean(), null, dao);
				if(existingValueBeans!=null){
					iAttributePermMappingDirect.deleteAttributeMappingValues(existingValueBeans, bean, dao);
				}
				iAttributePermMappingDirect.deleteAttributeMapping(bean, dao);
				dao.commit();	
			}
			else {
				errorWrite("Attribute Permission Mapping does not exist.  Verify the Attribute Permission Mapping before removing it.",attributeRowNumberMap.get(key).toArray());
				attributeBeanMap.remove(key);			
				attributeRowNumberMap.remove(key);
				return;
			}
			
		}catch (BackendException e) {
			throw e;
		} finally {
			dao.closeConnection();
		}
		// Dropping the key after a successful delete makes later rows with the same key stop at
		// the presence check.
		attributeBeanMap.remove(key);
		attributeRowNumberMap.remove(key);
	}

	@Override
	protected int getTotalIterationNumber() {
		return 2;
	}
}
