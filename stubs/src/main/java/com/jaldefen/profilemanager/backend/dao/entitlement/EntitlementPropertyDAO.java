// Stand-in for the product's EntitlementPropertyDAO, which is not to be had (see README): the
// properties of an entitlement (rows of entity property with column entitlementid).
package com.jaldefen.profilemanager.backend.dao.entitlement;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.PropertyKeyDAO;
import com.jaldefen.profilemanager.common.bean.PropertyBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.List;

public class EntitlementPropertyDAO extends PropertyKeyDAO {

	public EntitlementPropertyDAO(ILogger logger) {
		super(logger);
	}

	/** The entitlement's properties that match the probe. */
	public BeanList<PropertyBean> findProperties(PropertyBean probe, EntitlementBean entitlement, Paging paging)
			throws DBMSException {
		return findProperties(probe, "entitlementid", entitlement.getId(), paging);
	}

	/** Stores the properties of the entitlement, each with exactly its values. */
	public void addProperties(List<PropertyBean> properties, EntitlementBean entitlement) throws DBMSException {
		addProperties(properties, "entitlementid", entitlement.getId());
	}
}
