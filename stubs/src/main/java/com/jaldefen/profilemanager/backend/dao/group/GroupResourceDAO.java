// Stand-in for the product's GroupResourceDAO (see README): the resources given to OrgUnits
// (entity groupresource: groupid, resourceid, isinheritable 1 when the OrgUnit's users inherit it).
package com.jaldefen.profilemanager.backend.dao.group;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupResourceDAO extends DAO {

	public static final String GROUP_RESOURCE = "groupresource";

	public GroupResourceDAO(ILogger logger) {
		super(logger);
	}

	/** Gives the resources to the OrgUnit, and to every OrgUnit under it when inHierarchy. */
	public void addResource(GroupBean group, BeanList<ResourceBean> resources, boolean inHierarchy, boolean inheritable, String user)
			throws DBMSException {
		for (Long g : GroupDAO.groups(group.getId(), inHierarchy)) {
			for (ResourceBean r : resources) {
				Map<String, Object> v = new HashMap<>(Map.of("groupid", g, "resourceid", r.getId()));
				List<Map<String, Object>> rows = db().select(GROUP_RESOURCE, v);
				v.put("isinheritable", inheritable ? 1L : 0L);
				if (rows.isEmpty()) {
					db().insert(cnt(), GROUP_RESOURCE, v);
				} else {
					db().update(cnt(), GROUP_RESOURCE, Rows.toLong(rows.get(0).get("id")), v);
				}
			}
		}
	}

	/** The resources of the OrgUnit that match the probe, each with its isinheritable flag. */
	public BeanList<ResourceBean> findResource(ResourceBean probe, GroupBean group, String user, Paging paging) throws DBMSException {
		Map<Long, Long> given = new HashMap<>();
		for (Map<String, Object> row : db().select(GROUP_RESOURCE, Map.of("groupid", group.getId()))) {
			given.put(Rows.toLong(row.get("resourceid")), Rows.toLong(row.get("isinheritable")));
		}
		BeanList<ResourceBean> found = new BeanList<>();
		for (ResourceBean r : find(probe, null)) {
			if (given.containsKey(r.getId())) {
				r.setIsinheritable(given.get(r.getId()));
				found.add(r);
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	/**
	 * Takes the resources away from the OrgUnit (and from every OrgUnit under it when
	 * inHierarchy); the OrgUnit must have each of them.
	 */
	public void removeResource(GroupBean group, BeanList<ResourceBean> resources, boolean inHierarchy, String user) throws DBMSException {
		for (ResourceBean r : resources) {
			boolean found = false;
			for (Long g : GroupDAO.groups(group.getId(), inHierarchy)) {
				for (Map<String, Object> row : db().select(GROUP_RESOURCE, Map.of("groupid", g, "resourceid", r.getId()))) {
					found |= db().delete(cnt(), GROUP_RESOURCE, Rows.toLong(row.get("id")));
				}
			}
			if (!found) {
				throw new DBMSException(NOT_FOUND, "resource " + r.getId() + " not given to OrgUnit " + group.getCode());
			}
		}
	}
}
