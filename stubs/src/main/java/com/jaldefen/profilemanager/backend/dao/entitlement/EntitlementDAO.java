// Stand-in for the product's EntitlementDAO, which is not to be had (see README): entitlements
// (entity entitlement) and their hierarchy (entity entitlementhier: parentid, childid, attr4).
package com.jaldefen.profilemanager.backend.dao.entitlement;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.hbean.entitlement.EntitlementFamily;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntitlementDAO extends DAO {

	public static final String ENTITLEMENT = "entitlement";
	public static final String HIER = "entitlementhier";

	public EntitlementDAO(ILogger logger) {
		super(logger);
	}

	/**
	 * Stores a new entitlement: its name and description are the localized ones when not given,
	 * it is fulfilled and not published unless said otherwise, and its application, permission
	 * type and family are filled in from their id or name.
	 */
	public EntitlementBean insertEntitlement(EntitlementBean e) throws DBMSException {
		if (e.getName() == null) {
			e.setName(e.getNameI18n());
		}
		if (e.getDescription() == null) {
			e.setDescription(e.getDescriptionI18n());
		}
		if (e.isFulFilled() == null) {
			e.setFulFilled(true);
		}
		if (e.getPublished() == null) {
			e.setPublished(0);
		}
		ApplicationBean a = new ApplicationBean();
		a.setId(e.getApplication_id());
		a.setName(e.getApplication_name());
		if (a.getId() != null || a.getName() != null) {
			a = (ApplicationBean) checkAB(a, true);
			e.setApplication_id(a.getId());
			e.setApplication_name(a.getName());
		}
		if (e.getFunctionalityType_id() != null || e.getFunctionalityType_name() != null) {
			FunctionalityTypeBean f = new FunctionalityTypeBean();
			f.setId(e.getFunctionalityType_id());
			f.setName(e.getFunctionalityType_name());
			f.setApplication_id(e.getApplication_id());
			f = (FunctionalityTypeBean) checkAB(f, false);
			e.setFunctionalityType_id(f.getId());
			e.setFunctionalityType_name(f.getName());
		}
		if (e.getEntitlementFamily_id() != null && e.getEntitlementFamily_name() == null) {
			EntitlementFamily f = load(EntitlementFamily.class, e.getEntitlementFamily_id());
			e.setEntitlementFamily_name(f == null ? null : f.getName());
		}
		return insert(e);
	}

	/** Stores every property of the entitlement. */
	public EntitlementBean updateEntitlement(EntitlementBean e) throws DBMSException {
		return update(e);
	}

	/** Removes the entitlement with its links to parents and children and its localized names. */
	public void deleteEntitlement(EntitlementBean e) throws DBMSException {
		deleteRows(HIER, "parentid", e.getId());
		deleteRows(HIER, "childid", e.getId());
		deleteRows(EntitlementI18nDAO.I18N, "entitlementid", e.getId());
		delete(e);
	}

	/** Publishes the entitlement, as the given user. */
	public void publishEntitlement(EntitlementBean e, String user) throws DBMSException {
		e.setPublished(1);
		e.setLastModUser(user);
		e.setLastModTime(new Date());
		update(e);
	}

	/** Makes each entitlement of the list a child of the parent (once). */
	public void addEntitlementChild(BeanList<EntitlementBean> children, EntitlementBean parent) throws DBMSException {
		for (EntitlementBean child : children) {
			link(parent, child, null);
		}
	}

	/** Links child to parent; the link keeps the stamp (attr4) it was last made with. */
	protected void link(EntitlementBean parent, EntitlementBean child, String stamp) throws DBMSException {
		Map<String, Object> v = new HashMap<>();
		v.put("parentid", parent.getId());
		v.put("childid", child.getId());
		List<Map<String, Object>> rows = db().select(HIER, v);
		v.put("attr4", stamp);
		if (rows.isEmpty()) {
			db().insert(cnt(), HIER, v);
		} else {
			db().update(cnt(), HIER, Rows.toLong(rows.get(0).get("id")), v);
		}
	}

	protected void deleteRows(String entity, String column, Long id) throws DBMSException {
		for (Map<String, Object> row : db().select(entity, Map.of(column, id))) {
			db().delete(cnt(), entity, Rows.toLong(row.get("id")));
		}
	}

	/**
	 * The password configurations of the applications of the roles and of their descendants
	 * (each once).
	 */
	public BeanList<PwdCfgBean> findConfigurationsByRoles(Paging paging, BeanList<EntitlementBean> roles) throws DBMSException {
		Set<Long> seen = new LinkedHashSet<>();
		Set<Long> configurations = new LinkedHashSet<>();
		for (EntitlementBean role : roles) {
			collect(role.getId(), seen, configurations);
		}
		BeanList<PwdCfgBean> found = new BeanList<>();
		for (Long id : configurations) {
			PwdCfgBean p = load(PwdCfgBean.class, id);
			if (p != null) {
				found.add(p);
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	private void collect(Long id, Set<Long> seen, Set<Long> configurations) throws DBMSException {
		EntitlementBean e = load(EntitlementBean.class, id);
		if (e == null || !seen.add(id)) {
			return;
		}
		ApplicationBean a = e.getApplication_id() == null ? null : load(ApplicationBean.class, e.getApplication_id());
		if (a != null && a.getPwdcfg_id() != null) {
			configurations.add(a.getPwdcfg_id());
		}
		for (Map<String, Object> link : db().select(HIER, Map.of("parentid", id))) {
			collect(Rows.toLong(link.get("childid")), seen, configurations);
		}
	}
}
