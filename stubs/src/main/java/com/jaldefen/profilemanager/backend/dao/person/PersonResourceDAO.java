// Stand-in for the product's PersonResourceDAO (see README): the resources and internal resources
// (applications, entitlements, OrgUnits, risks) given to a user's entitlement (entity
// personresource: personid, entitlementid, resource = the entity of the resource, resourceid).
package com.jaldefen.profilemanager.backend.dao.person;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonResourceDAO extends DAO {

	public static final String PERSON_RESOURCE = "personresource";

	public PersonResourceDAO(ILogger logger) {
		super(logger);
	}

	/** Gives each resource to the user's entitlement, once. */
	public void addResource(UserBean user, EntitlementBean entitlement, BeanList<? extends AbstractBean> resources) throws DBMSException {
		for (AbstractBean r : resources) {
			Map<String, Object> v = key(user, entitlement, r);
			if (db().select(PERSON_RESOURCE, v).isEmpty()) {
				db().insert(cnt(), PERSON_RESOURCE, v);
			}
		}
	}

	/** The resources of the probe's kind that match it and that the user's entitlement has. */
	@SuppressWarnings("rawtypes")
	public BeanList findResource(AbstractBean probe, UserBean user, EntitlementBean entitlement, int type, boolean b, Paging paging,
			String by) throws DBMSException {
		Map<String, Object> v = key(user, entitlement, probe);
		v.remove("resourceid");
		Set<Long> given = new HashSet<>();
		for (Map<String, Object> row : db().select(PERSON_RESOURCE, v)) {
			given.add(Rows.toLong(row.get("resourceid")));
		}
		BeanList<AbstractBean> found = new BeanList<>();
		for (AbstractBean r : find(probe, null)) {
			if (given.contains(r.getId())) {
				found.add(r);
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	/** Takes the resources away from the user's entitlement, which must have each of them. */
	public void removeResource(UserBean user, EntitlementBean entitlement, BeanList<? extends AbstractBean> resources)
			throws DBMSException {
		for (AbstractBean r : resources) {
			List<Map<String, Object>> rows = db().select(PERSON_RESOURCE, key(user, entitlement, r));
			if (rows.isEmpty()) {
				throw new DBMSException(NOT_FOUND, Rows.entity(r.getClass()) + " " + r.getId() + " not given to user " + user.getCode());
			}
			for (Map<String, Object> row : rows) {
				db().delete(cnt(), PERSON_RESOURCE, Rows.toLong(row.get("id")));
			}
		}
	}

	private static Map<String, Object> key(UserBean user, EntitlementBean entitlement, AbstractBean resource) {
		Map<String, Object> v = new HashMap<>(Map.of("personid", user.getId(), "entitlementid", entitlement.getId(),
				"resource", Rows.entity(resource.getClass())));
		v.put("resourceid", resource.getId());
		return v;
	}
}
