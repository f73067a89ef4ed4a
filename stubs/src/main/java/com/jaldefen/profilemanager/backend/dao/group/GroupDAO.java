// Stand-in for the product's GroupDAO (see README): the OrgUnits of a hierarchy (entity group, the
// parent in column parentid) and the users in them (person.organizationalunitid).
package com.jaldefen.profilemanager.backend.dao.group;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.hbean.Group;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.HierarchyBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupDAO extends DAO {

	static final String GROUP = "group";

	public GroupDAO(ILogger logger) {
		super(logger);
	}

	/** Stores a new OrgUnit of the hierarchy under the parent OrgUnit; both must exist. */
	public GroupBean insert(GroupBean group, GroupBean parent, HierarchyBean hierarchy, boolean b1, boolean b2, String user)
			throws DBMSException {
		HierarchyBean h = load(HierarchyBean.class, hierarchy.getId());
		if (h == null) {
			throw new DBMSException(NOT_FOUND, "hierarchy " + hierarchy.getId() + " not found");
		}
		group.setHierarchy_id(h.getId());
		group.setHierarchy_name(h.getName());
		insert(group);
		setParent(group.getId(), parent.getId());
		return group;
	}

	/** Stores the OrgUnit's properties and, when a parent is given, moves it under that one. */
	public GroupBean update(GroupBean group, GroupBean parent, String user) throws DBMSException {
		update(group);
		if (parent != null) {
			setParent(group.getId(), parent.getId());
		}
		return group;
	}

	/** Moves the OrgUnit under the parent. */
	public void moveGroup(Group child, Group parent) throws DBMSException {
		setParent(child.getId(), parent.getId());
		child.setParent(parent);
	}

	/** Removes an OrgUnit that holds no OrgUnit and no user, with its entitlements and resources. */
	public void delete(GroupBean group, HierarchyBean hierarchy, boolean b, String user) throws DBMSException {
		if (!db().select(GROUP, Map.of("parentid", group.getId())).isEmpty()
				|| !db().select("person", Map.of("organizationalunitid", group.getId())).isEmpty()) {
			throw new DBMSException(0, "OrgUnit " + group.getCode() + " is not empty");
		}
		for (String link : new String[] {GroupEntitlementDAO.GROUP_ENTITLEMENT, GroupResourceDAO.GROUP_RESOURCE}) {
			for (Map<String, Object> row : db().select(link, Map.of("groupid", group.getId()))) {
				db().delete(cnt(), link, Rows.toLong(row.get("id")));
			}
		}
		delete(group);
	}

	/** The users that match the probe and are in the OrgUnit. */
	public BeanList<UserBean> findUser(UserBean probe, Object o1, Object o2, GroupBean group, HierarchyBean hierarchy, boolean b1,
			Object o3, boolean b2, Paging paging, String user) throws DBMSException {
		BeanList<UserBean> found = new BeanList<>();
		for (Map<String, Object> row : select(probe)) {
			if (Store.same(group.getId(), row.get("organizationalunitid"))) {
				found.add(Rows.bean(UserBean.class, row));
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	/** Sets the parent of an OrgUnit, which must exist and not be the OrgUnit or one under it. */
	private void setParent(Long child, Long parent) throws DBMSException {
		Long id = parent;
		do {
			Map<String, Object> row = db().row(GROUP, id);
			if (row == null || id.equals(child)) {
				throw new DBMSException(NOT_FOUND, "OrgUnit " + parent + " not found or under OrgUnit " + child);
			}
			id = Rows.toLong(row.get("parentid"));
		} while (id != null);
		db().update(cnt(), GROUP, child, Map.of("parentid", parent));
	}

	/** The OrgUnit, and with all the OrgUnits under it. */
	static List<Long> groups(Long id, boolean all) {
		List<Long> ids = new ArrayList<>(List.of(id));
		for (int i = 0; all && i < ids.size(); i++) {
			for (Map<String, Object> row : Store.get().select(GROUP, Map.of("parentid", ids.get(i)))) {
				ids.add(Rows.toLong(row.get("id")));
			}
		}
		return ids;
	}
}
