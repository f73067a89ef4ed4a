// Stand-in for the product's IAttributePermMappingDirect, which is not to be had (see README):
// the attribute-permission mapping service, working on the caller's connection.
package com.ibm.igi.mapping.backend.business.interfaces;

import com.ibm.igi.mapping.common.frontendbean.AttributePermMappingBean;
import com.ibm.igi.mapping.common.frontendbean.AttributePermValueBean;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.toolkit.common.BackendException;

public interface IAttributePermMappingDirect {

	/** The mappings that match the probe; a BackendException when its target is no known target. */
	BeanList<AttributePermMappingBean> getAttributeMapping(AttributePermMappingBean probe, Paging paging, DAO dao)
			throws BackendException;

	/** Stores a new mapping, not enabled. */
	AttributePermMappingBean addAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException;

	/** Stores the bean's properties on the mapping of its name and target, which keeps its id and state. */
	AttributePermMappingBean modifyAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException;

	/** Enables the mapping. */
	AttributePermMappingBean activateAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException;

	void deleteAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException;

	/** The mapping's values that match the probe. */
	BeanList<AttributePermValueBean> getAttributeMappingValues(AttributePermMappingBean bean, AttributePermValueBean probe,
			Paging paging, DAO dao) throws BackendException;

	/** Stores the values under the mapping. */
	BeanList<AttributePermValueBean> addAttributeMappingValues(AttributePermMappingBean bean,
			BeanList<AttributePermValueBean> values, DAO dao) throws BackendException;

	void deleteAttributeMappingValues(BeanList<AttributePermValueBean> values, AttributePermMappingBean bean, DAO dao)
			throws BackendException;
}
