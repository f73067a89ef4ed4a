// Stand-in for the product's PropertyKeyDAO, which is not to be had (see README): property keys
// (through the DAO base), and the properties of an owner (an entitlement or an application) that
// EntitlementPropertyDAO and ApplicationPropertyDAO keep: rows of entity property with the
// owner's id in column owner, and their values as rows of entity propertyvalue (propertyid,
// value), in id order.
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.PropertyBean;
import com.jaldefen.profilemanager.common.bean.PropertyKeyBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.List;
import java.util.Map;

public class PropertyKeyDAO extends DAO {

	private static final String PROPERTY = Rows.entity(PropertyBean.class);
	private static final String VALUE = "propertyvalue";

	public PropertyKeyDAO(ILogger logger) {
		super(logger);
	}

	/** The owner's properties that match the probe, with their values and their key's multiplicity. */
	protected BeanList<PropertyBean> findProperties(PropertyBean probe, String owner, Long ownerId, Paging paging)
			throws DBMSException {
		BeanList<PropertyBean> found = new BeanList<>();
		for (Map<String, Object> row : select(probe)) {
			if (Store.same(row.get(owner), ownerId)) {
				PropertyBean p = Rows.bean(PropertyBean.class, row);
				PropertyKeyBean key = load(PropertyKeyBean.class, p.getPropertyKey_id());
				p.setPropertyKey_multiple(key != null && key.getMultiple() != null && key.getMultiple() == 1);
				for (Map<String, Object> v : db().select(VALUE, Map.of("propertyid", p.getId()))) {
					p.addValue((String) v.get("value"));
				}
				found.add(p);
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	/** Stores each property of the owner (new ones as new rows) with exactly its values. */
	protected void addProperties(List<PropertyBean> properties, String owner, Long ownerId) throws DBMSException {
		for (PropertyBean p : properties) {
			Map<String, Object> row = Rows.columns(p, false);
			row.remove("id");
			row.put(owner, ownerId);
			if (p.getId() == null) {
				p.setId(db().insert(cnt(), PROPERTY, row));
			} else {
				db().update(cnt(), PROPERTY, p.getId(), row);
			}
			for (Map<String, Object> v : db().select(VALUE, Map.of("propertyid", p.getId()))) {
				db().delete(cnt(), VALUE, (Long) v.get("id"));
			}
			for (String value : p.getValues()) {
				db().insert(cnt(), VALUE, Map.of("propertyid", p.getId(), "value", value));
			}
		}
	}
}
