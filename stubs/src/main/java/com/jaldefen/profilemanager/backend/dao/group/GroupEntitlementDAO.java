// Stand-in for the product's GroupEntitlementDAO (see README): the entitlements given to OrgUnits
// (entity groupentitlement: groupid, entitlementid, defaultoption 1 for a default one).
package com.jaldefen.profilemanager.backend.dao.group;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.util.EntitlementStatusOption;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupEntitlementDAO extends DAO {

	public static final String GROUP_ENTITLEMENT = "groupentitlement";

	public GroupEntitlementDAO(ILogger logger) {
		super(logger);
	}

	/**
	 * Gives the entitlements to the OrgUnit, and to every OrgUnit under it when inHierarchy. A
	 * default one is given to the users inserted in it later, and with alignUsers to its users now.
	 * One the OrgUnit has already stays as it is, but for becoming default.
	 */
	public void addEntitlement(BeanList<EntitlementBean> entitlements, GroupBean group, EntitlementStatusOption option,
			boolean inHierarchy, boolean alignUsers, String user) throws DBMSException {
		PersonJRDAO persons = new PersonJRDAO(logger);
		persons.setDAO(this);
		for (Long g : GroupDAO.groups(group.getId(), inHierarchy)) {
			for (EntitlementBean e : entitlements) {
				Map<String, Object> v = new HashMap<>(Map.of("groupid", g, "entitlementid", e.getId()));
				List<Map<String, Object>> rows = db().select(GROUP_ENTITLEMENT, v);
				v.put("defaultoption", option.isDefaultOption() ? 1L : 0L);
				if (rows.isEmpty()) {
					db().insert(cnt(), GROUP_ENTITLEMENT, v);
				} else if (option.isDefaultOption()) {
					db().update(cnt(), GROUP_ENTITLEMENT, Rows.toLong(rows.get(0).get("id")), v);
				}
			}
			if (alignUsers) {
				GroupBean ou = load(GroupBean.class, g);
				for (Map<String, Object> u : db().select("person", Map.of("organizationalunitid", g))) {
					persons.addEntitlementGroup(entitlements, Rows.bean(UserBean.class, u), ou, false, false, user);
				}
			}
		}
	}

	/**
	 * Takes the entitlements away from the OrgUnit (and from every OrgUnit under it when
	 * inHierarchy); the OrgUnit must have each of them.
	 */
	public void removeEntitlement(BeanList<EntitlementBean> entitlements, GroupBean group, boolean inHierarchy, String user)
			throws DBMSException {
		for (EntitlementBean e : entitlements) {
			boolean found = false;
			for (Long g : GroupDAO.groups(group.getId(), inHierarchy)) {
				for (Map<String, Object> row : db().select(GROUP_ENTITLEMENT, Map.of("groupid", g, "entitlementid", e.getId()))) {
					found |= db().delete(cnt(), GROUP_ENTITLEMENT, Rows.toLong(row.get("id")));
				}
			}
			if (!found) {
				throw new DBMSException(NOT_FOUND, "entitlement " + e.getId() + " not given to OrgUnit " + group.getCode());
			}
		}
	}
}
