/*
 * Helpers for spreadsheet rows that map an attribute name to a target. checkData accepts a row
 * only when its ATTRIBUTE_NAME and TARGET cells are both non-null and non-empty.
 * constructMappingBean copies those same two cells into a new mapping bean. lookup builds a
 * name/target probe bean and asks the mapping backend for matches through the given DAO. The
 * methods share only the two column-key constants.
 */
package com.jaldefen.pm.scheduler.job.pm.util;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.toolkit.common.BackendException;
import com.ibm.igi.mapping.backend.business.interfaces.IAttributePermMappingDirect;
import com.ibm.igi.mapping.common.frontendbean.AttributePermMappingBean;

import java.util.HashMap;

public class AttrPermMappingUtil {
	
   public static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor\n" +
      "5725-T18\n" +
      "(C)Copyright Example Vendor 2014-2016.\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
   
	private static String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	private static String TARGET = "TARGET";
	
	public static boolean checkData (HashMap<String, String> row, int counterRow)  {
		// ATTRIBUTE_NAME
		String name = row.get( ATTRIBUTE_NAME );
		if(name == null || name.equals("")) return false;
		// TARGET
		String target = row.get( TARGET );
		if(target == null || target.equals("")) return false;
		return true;
	}
	
	/**
	 * Does no checking of its own, so a missing cell is passed on to the bean as null.
	 */
	public static AttributePermMappingBean constructMappingBean (HashMap<String, String> row) {
		String name = row.get( ATTRIBUTE_NAME );
		String target = row.get( TARGET );
		AttributePermMappingBean objBean = new AttributePermMappingBean();
		objBean.setName(name);
		objBean.setTarget(target);
		return objBean;
	}
	
	public static AttributePermMappingBean lookup (IAttributePermMappingDirect iAttributePermMappingDirect, String name, String target, DAO dao ) throws BackendException {
		AttributePermMappingBean bean = new AttributePermMappingBean();
		bean.setName(name);
		bean.setTarget(target);
		// The second argument is passed as null. When several mappings match, only the first in
		// list order is returned, and a null or empty result gives null.
		BeanList<AttributePermMappingBean> beans = iAttributePermMappingDirect.getAttributeMapping(bean, null, dao);
		if(beans != null && !beans.isEmpty()){
			return (AttributePermMappingBean)beans.get(0);
		}
		return null;
	}
	
}
