// Stand-in for the product's PersonDAO (see README): users (entity person; their OrgUnit in column
// organizationalunitid), their types (entity persontype) and extended attributes (entity
// userextinfo: personid, name, value).
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonResourceDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.UserExtInfoBean;
import com.jaldefen.profilemanager.common.bean.UserTypeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonDAO extends DAO {

	static final String PERSON = "person";
	static final String EXT_INFO = "userextinfo";

	public PersonDAO(ILogger logger) {
		super(logger);
	}

	public UserTypeBean insertUserType(UserTypeBean type) throws DBMSException {
		return insert(type);
	}

	/**
	 * Stores a new user with its extended attributes, in the OrgUnit when one is given (it must
	 * exist); the user gets the OrgUnit's default entitlements.
	 */
	public UserBean insertInGroup(UserBean user, BeanList<UserExtInfoBean> extInfo, GroupBean group, String by) throws DBMSException {
		GroupBean ou = group == null ? null : load(GroupBean.class, group.getId());
		if (group != null && ou == null) {
			throw new DBMSException(NOT_FOUND, "OrgUnit " + group.getId() + " not found");
		}
		user.setOrganizationalunit_code(ou == null ? null : ou.getCode());
		insert(user);
		saveExtInfo(user, extInfo);
		if (ou != null) {
			db().update(cnt(), PERSON, user.getId(), Map.of("organizationalunitid", ou.getId()));
			BeanList<EntitlementBean> defaults = new BeanList<>();
			Map<String, Object> given = Map.of("groupid", ou.getId(), "defaultoption", 1L);
			for (Map<String, Object> row : db().select(GroupEntitlementDAO.GROUP_ENTITLEMENT, given)) {
				EntitlementBean e = load(EntitlementBean.class, Rows.toLong(row.get("entitlementid")));
				if (e != null) {
					defaults.add(e);
				}
			}
			PersonJRDAO entitlements = new PersonJRDAO(logger);
			entitlements.setDAO(this);
			entitlements.addEntitlementGroup(defaults, user, ou, false, false, by);
		}
		return user;
	}

	/** Stores the user's properties and its extended attributes, if any (a value replaces the one of its name). */
	public UserBean update(UserBean user, BeanList<UserExtInfoBean> extInfo) throws DBMSException {
		update(user);
		saveExtInfo(user, extInfo);
		return user;
	}

	/** Removes the user with its extended attributes, entitlements, resources and accounts. */
	public void delete(UserBean user, String by) throws DBMSException {
		for (Map<String, Object> account : db().select(AccountDAO.ACCOUNT, Map.of("personid", user.getId()))) {
			deleteRows(AccountDAO.ATTR_VALUE, "pwdmanagementid", account.get("id"));
			deleteRows(PersonJRDAO.EMPLOYMENT_ACCOUNT, "pwdmanagementid", account.get("id"));
		}
		for (String entity : new String[] {AccountDAO.ACCOUNT, PersonJRDAO.EMPLOYMENT, PersonResourceDAO.PERSON_RESOURCE, EXT_INFO}) {
			deleteRows(entity, "personid", user.getId());
		}
		delete(user);
	}

	private void saveExtInfo(UserBean user, BeanList<UserExtInfoBean> extInfo) throws DBMSException {
		for (UserExtInfoBean x : extInfo == null ? new BeanList<UserExtInfoBean>() : extInfo) {
			Map<String, Object> v = new HashMap<>(Map.of("personid", user.getId(), "name", x.getName()));
			List<Map<String, Object>> rows = db().select(EXT_INFO, v);
			v.put("value", x.getValue());
			if (rows.isEmpty()) {
				db().insert(cnt(), EXT_INFO, v);
			} else {
				db().update(cnt(), EXT_INFO, Rows.toLong(rows.get(0).get("id")), v);
			}
		}
	}

	private void deleteRows(String entity, String column, Object id) throws DBMSException {
		for (Map<String, Object> row : db().select(entity, Map.of(column, id))) {
			db().delete(cnt(), entity, Rows.toLong(row.get("id")));
		}
	}
}
