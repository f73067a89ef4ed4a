/*
 * Enables attribute permission mappings listed in the sheet, in two passes over the same rows. The
 * first pass checks each row and groups the row numbers under an attribute-name-plus-target key,
 * keeping one mapping bean per key. The second pass, at the first row it meets for each remaining
 * key, looks up the stored mapping, saves its current values, activates it and commits. It then
 * drops the key, so later rows with the same key do nothing. Errors for a key are written against
 * every row number collected for it.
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

@SuppressWarnings({"unchecked","rawtypes","unused"})
public class EnableAttributePermMapping extends ABatch {
	
	public final static String COPYRIGHT = 
		    "Licensed Materials - Property of Example Vendor\n" +
		    "5725-T18\n" + 
		    "(C)Copyright Example Vendor 2014-2016.\n" +
		    "US Government Users Restricted Rights - Use, duplication or\n" +
		    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	// Column names
	private static String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	private static String TARGET = "TARGET";
	
	private IAttributePermMappingDirect iAttributePermMappingDirect = null;
	// The existing values are stored by mapping id, and are saved just before each mapping is
	// activated.
	private Map<Long, BeanList<AttributePermValueBean>> existingAttributeValuesMap = new HashMap<Long, BeanList<AttributePermValueBean>>();
	// The key is the attribute name, a hyphen, and the target; for example, attribute A and target
	// T give "A-T".
	private Map<String, AttributePermMappingBean> attributeBeanMap = new HashMap<String, AttributePermMappingBean>();
	private Map<String, ArrayList<Integer>> attributeRowNumberMap = new HashMap<String, ArrayList<Integer>>();
	
	public EnableAttributePermMapping() {
		 // The mapping service is looked up once, when the job is built, and is shared by every
		 // row in both passes.
		 iAttributePermMappingDirect = (IAttributePermMappingDirect)DirectFactory.getDirectInterface("mappingService"); 
	}
	
	@Override
	protected String getErrorFileName() {
		return "ENABLE_ATTRIBUTE_PERM_MAPPING";
	}
	
	@Override
	protected String getOutputFileName() {
		return "ENABLE_ATTRIBUTE_PERM_MAPPING";
	}
	
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 has columns; any other sheet gets an empty list.
		switch (sheetNumber) {
			case 1:
				columnName.add(ATTRIBUTE_NAME);
				columnName.add(TARGET);				
				break;
		}
		return columnName;
	}
	
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row,  XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		// Only pass 1 collects rows; every later pass activates mappings.
		if (iterationNumber==1) {
			firstCicle(counterRow, row, xlsUtil);
		} else {
			secondCicle(counterRow, row, xlsUtil);
		}
	}

	protected void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
		// A row that fails the check adds no bean and no row number, so the second pass ignores
		// it.
		if (!AttrPermMappingUtil.checkData(row, counterRow)) {
			outWrite("Error.", counterRow);
			errorWrite("The attribute name or target is missing. Specify attribute name and target in the "+ATTRIBUTE_NAME+" and "+TARGET+" of the template.", counterRow);
			return;
		}
		AttributePermMappingBean bean = null;
		String key = row.get(ATTRIBUTE_NAME)+"-"+row.get(TARGET);
		// Only the first row with a given key builds a bean. Later rows just add their numbers, so
		// rows 3 and 7 with the same key give the list [3, 7].
		bean = attributeBeanMap.get(key);
		if (bean==null) {
			bean = AttrPermMappingUtil.constructMappingBean(row);
			attributeBeanMap.put(key, bean);
		}
		ArrayList<Integer> attributeRowNumbers = attributeRowNumberMap.get(key);
		if (attributeRowNumbers==null) {
			attributeRowNumbers = new ArrayList<Integer>();
		}
		attributeRowNumbers.add(new Integer(counterRow));
		attributeRowNumberMap.put(key, attributeRowNumbers);
	}
	
	protected void secondCicle(int counterRow, HashMap<String, String> row,  XlsUtil xlsUtil) throws BackendException {
		AttributeMappingDAO dao = null;
		AttributePermMappingBean bean = null;
		// A new DAO connection is opened for each row and closed in the finally block, even on
		// early return.
		dao = new AttributeMappingDAO(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
		try {
			dao.setConnection(true, dbUser, "MAPPINGSERVICE", "MAPPINGSERVICE", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			String key = row.get(ATTRIBUTE_NAME)+"-"+row.get(TARGET);
			// A missing key means the row failed the first pass, or its mapping was already
			// handled at an earlier row.
			if (attributeBeanMap.get(key)==null) {
				return;
			}
			try {
				bean = AttrPermMappingUtil.lookup(iAttributePermMappingDirect, row.get(ATTRIBUTE_NAME), row.get(TARGET), dao);
			} catch (BackendException e) {
				// A failed lookup is reported against every row that has this key, and the key is
				// dropped so those rows are not tried again.
				errorWrite("The target identifier is invalid. Specify a valid target in the "+TARGET+" column of the template.", attributeRowNumberMap.get(key).toArray());
				attributeBeanMap.remove(key);		
				attributeRowNumberMap.remove(key);
				return;
			}
			if (bean!=null) {
				// The values are read before activation, so the map keeps what the mapping held
				// before it was enabled.
				BeanList <AttributePermValueBean> existingValueBeans = iAttributePermMappingDirect.getAttributeMappingValues(bean, new AttributePermValueBean(), null, dao);
				existingAttributeValuesMap.put(bean.getId(), existingValueBeans);
				
				bean = iAttributePermMappingDirect.activateAttributeMapping(bean, dao);
				dao.commit();
				// the mapping is handled once, later rows with the same key are skipped
				attributeBeanMap.remove(key);
				attributeRowNumberMap.remove(key);
			} else {
				errorWrite("Attribute Permission Mapping does not exist.  Set Attribute Permission Mapping before enabling it.", attributeRowNumberMap.get(key).toArray());
				attributeBeanMap.remove(key);		
				attributeRowNumberMap.remove(key);
				return;
			}
		} catch (BackendException be) {
			// Any other backend error propagates to the caller, and the finally block still closes
			// the connection.
			throw be;
		} finally {
			dao.closeConnection();
		}
	}
				
	@Override
	protected int getTotalIterationNumber() {
		// Two passes are needed: the first collects rows by key and the second activates each
		// mapping once.
		return 2;
	}
	
	
}
