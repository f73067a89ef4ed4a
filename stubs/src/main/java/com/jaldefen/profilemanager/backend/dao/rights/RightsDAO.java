// Stand-in for the product's RightsDAO, which is not to be had (see README): the rights of
// permissions (entity serviceattribute), the lookups of their values (entity rightslookup) and
// the values that users hold (entity rightvalue: serviceattributeid, entitlementid, personid,
// accountid, value; one row a value).
package com.jaldefen.profilemanager.backend.dao.rights;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.RightsLookupBean;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RightsDAO extends DAO {

	private static final String VALUE = "rightvalue";

	public RightsDAO(ILogger logger) {
		super(logger);
	}

	/** The lookup entries of the lookup named content. */
	public BeanList<RightsLookupBean> findServiceAttrLookup(String content, Paging paging) throws DBMSException {
		RightsLookupBean probe = new RightsLookupBean();
		probe.setContent(content);
		return find(probe, paging);
	}

	public BeanList<RightsLookupBean> findServiceAttributeLookup(RightsLookupBean probe, Paging paging) throws DBMSException {
		return find(probe, paging);
	}

	public void insertServiceAttrLookup(List<RightsLookupBean> lookups) throws DBMSException {
		for (RightsLookupBean l : lookups) {
			insert(l);
		}
	}

	/** Stores each right on the permission: updates the permission's right of that name, or adds it. */
	public void insertOrUpdateRight(List<ServiceAttributeBean> rights, EntitlementBean permission) throws DBMSException {
		for (ServiceAttributeBean r : rights) {
			ServiceAttributeBean probe = new ServiceAttributeBean();
			probe.setName(r.getName());
			probe.setEntitlement_id(permission.getId());
			r.setEntitlement_id(permission.getId());
			r.setId(((ServiceAttributeBean) checkAB(probe, false)).getId());
			if (r.getId() == null) {
				insert(r);
			} else {
				update(r);
			}
		}
	}

	/** The permission's rights that match the probe. */
	public BeanList<ServiceAttributeBean> findProfileRights(ServiceAttributeBean probe, EntitlementBean permission,
			Paging paging) throws DBMSException {
		probe.setEntitlement_id(permission.getId());
		return find(probe, paging);
	}

	/**
	 * The right with the values that the user holds of it on the permission (through the
	 * permission's account, when it names one); empty when the user holds none.
	 */
	public BeanList<ServiceAttributeBean> findPersonRights(ServiceAttributeBean right, EntitlementBean permission,
			UserBean user, Paging paging) throws DBMSException {
		BeanList<ServiceAttributeBean> found = new BeanList<>();
		ServiceAttributeBean held = load(ServiceAttributeBean.class, right.getId());
		for (Map<String, Object> row : db().select(VALUE, key(right, permission, user, permission.getAccountId()))) {
			if (held != null) {
				held.getValues().add((String) row.get("value"));
			}
		}
		if (held != null && !held.getValues().isEmpty()) {
			found.add(held);
		}
		return paging == null ? found : paging.apply(found);
	}

	/** Gives the user the right's value; for a single-valued right, in place of the one held. */
	public void insertUserRightValue(ServiceAttributeBean right, EntitlementBean permission, UserBean user,
			AccountBean account) throws DBMSException {
		Map<String, Object> key = key(right, permission, user, account.getId());
		for (Map<String, Object> row : db().select(VALUE, key)) {
			if (Store.same(row.get("value"), right.getValue())) {
				return;
			}
			if (right.getMultiple() == null || right.getMultiple() != 1) {
				db().delete(cnt(), VALUE, (Long) row.get("id"));
			}
		}
		key.put("value", right.getValue());
		db().insert(cnt(), VALUE, key);
	}

	/** Takes the right's value away from the user. */
	public void removeUserRightValue(ServiceAttributeBean right, EntitlementBean permission, UserBean user,
			AccountBean account) throws DBMSException {
		Map<String, Object> key = key(right, permission, user, account.getId());
		key.put("value", right.getValue());
		for (Map<String, Object> row : db().select(VALUE, key)) {
			db().delete(cnt(), VALUE, (Long) row.get("id"));
		}
	}

	private Map<String, Object> key(ServiceAttributeBean right, EntitlementBean permission, UserBean user, Long accountId) {
		Map<String, Object> key = new HashMap<>();
		key.put("serviceattributeid", right.getId());
		key.put("entitlementid", permission.getId());
		key.put("personid", user.getId());
		if (accountId != null) {
			key.put("accountid", accountId);
		}
		return key;
	}
}
