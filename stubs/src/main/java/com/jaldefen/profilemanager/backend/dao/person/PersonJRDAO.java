// Stand-in for the product's PersonJRDAO (see README): the entitlements given to users (entity
// employment: personid, entitlementid, groupid) and the accounts each one uses (entity
// employmentpwdmanagement: employmentid, pwdmanagementid).
package com.jaldefen.profilemanager.backend.dao.person;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PersonJRDAO extends DAO {

	public static final String EMPLOYMENT = "employment";
	public static final String EMPLOYMENT_ACCOUNT = "employmentpwdmanagement";

	public PersonJRDAO(ILogger logger) {
		super(logger);
	}

	public void addEntitlementGroup(BeanList<EntitlementBean> entitlements, UserBean user, GroupBean group, boolean b1, boolean b2,
			String by) throws DBMSException {
		addEntitlementGroup(entitlements, null, user, group, b1, b2, by);
	}

	/**
	 * Gives each entitlement to the user in the OrgUnit, unless the user has it with the same
	 * accounts: those of the map (by account configuration), and for each other configuration of
	 * the entitlement the user's default account there, made when the user has none.
	 */
	public void addEntitlementGroup(BeanList<EntitlementBean> entitlements, Map<Long, AccountBean> accounts, UserBean user,
			GroupBean group, boolean b1, boolean b2, String by) throws DBMSException {
		EntitlementDAO entitlementDAO = new EntitlementDAO(logger);
		entitlementDAO.setDAO(this);
		for (EntitlementBean e : entitlements) {
			Set<Long> used = new TreeSet<>();
			if (accounts != null) {
				accounts.values().forEach(a -> used.add(a.getId()));
			}
			for (PwdCfgBean cfg : entitlementDAO.findConfigurationsByRoles(null, new BeanList<>(List.of(e)))) {
				if (accounts == null || !accounts.containsKey(cfg.getId())) {
					used.add(defaultAccount(user, cfg).getId());
				}
			}
			Map<String, Object> v = new HashMap<>(Map.of("personid", user.getId(), "entitlementid", e.getId()));
			boolean given = false;
			for (Map<String, Object> employment : db().select(EMPLOYMENT, v)) {
				given |= used.equals(accountsOf(employment));
			}
			if (!given) {
				v.put("groupid", group.getId());
				Long employment = db().insert(cnt(), EMPLOYMENT, v);
				for (Long a : used) {
					db().insert(cnt(), EMPLOYMENT_ACCOUNT, Map.of("employmentid", employment, "pwdmanagementid", a));
				}
			}
		}
	}

	public BeanList<EntitlementBean> findEntitlement(EntitlementBean probe, ApplicationBean application, UserBean user, Paging paging,
			String by) throws DBMSException {
		return findEntitlement(probe, application, null, null, user, paging, by);
	}

	/**
	 * The user's entitlements that match the probe: of the application, using the account, given in
	 * the OrgUnit, when these are given.
	 */
	public BeanList<EntitlementBean> findEntitlement(EntitlementBean probe, ApplicationBean application, AccountBean account,
			GroupBean group, UserBean user, Paging paging, String by) throws DBMSException {
		Set<Long> held = new HashSet<>();
		for (Map<String, Object> employment : db().select(EMPLOYMENT, Map.of("personid", user.getId()))) {
			if ((account == null || accountsOf(employment).contains(account.getId()))
					&& (group == null || Store.same(group.getId(), employment.get("groupid")))) {
				held.add(Rows.toLong(employment.get("entitlementid")));
			}
		}
		BeanList<EntitlementBean> found = new BeanList<>();
		for (EntitlementBean e : find(probe, null)) {
			if (held.contains(e.getId()) && (application == null || Store.same(application.getId(), e.getApplication_id()))) {
				found.add(e);
			}
		}
		return paging == null ? found : paging.apply(found);
	}

	/** Takes the entitlements away from the user (those given in the OrgUnit, when one is given). */
	public void removeEntitlement(BeanList<EntitlementBean> entitlements, GroupBean group, UserBean user) throws DBMSException {
		for (EntitlementBean e : entitlements) {
			boolean found = false;
			for (Map<String, Object> employment : db().select(EMPLOYMENT, Map.of("personid", user.getId(), "entitlementid", e.getId()))) {
				if (group == null || Store.same(group.getId(), employment.get("groupid"))) {
					removeEmployment(employment);
					found = true;
				}
			}
			if (!found) {
				throw new DBMSException(NOT_FOUND, "entitlement " + e.getId() + " not given to user " + user.getCode());
			}
		}
	}

	/** Takes away, for each entitlement, the user's employment that its employmentId names. */
	public void removeEntitlement(UserBean user, GroupBean group, BeanList<EntitlementBean> entitlements) throws DBMSException {
		for (EntitlementBean e : entitlements) {
			Map<String, Object> employment = db().row(EMPLOYMENT, e.getEmploymentId());
			if (employment == null || !Store.same(user.getId(), employment.get("personid"))
					|| !Store.same(e.getId(), employment.get("entitlementid"))) {
				throw new DBMSException(NOT_FOUND, "employment " + e.getEmploymentId() + " of user " + user.getCode() + " not found");
			}
			removeEmployment(employment);
		}
	}

	/**
	 * Removes the employment with its links to accounts, and the resources of the user's
	 * entitlement when no other employment gives it.
	 */
	private void removeEmployment(Map<String, Object> employment) throws DBMSException {
		for (Map<String, Object> link : db().select(EMPLOYMENT_ACCOUNT, Map.of("employmentid", employment.get("id")))) {
			db().delete(cnt(), EMPLOYMENT_ACCOUNT, Rows.toLong(link.get("id")));
		}
		db().delete(cnt(), EMPLOYMENT, Rows.toLong(employment.get("id")));
		Map<String, Object> key = Map.of("personid", employment.get("personid"), "entitlementid", employment.get("entitlementid"));
		if (db().select(EMPLOYMENT, key).isEmpty()) {
			for (Map<String, Object> r : db().select(PersonResourceDAO.PERSON_RESOURCE, key)) {
				db().delete(cnt(), PersonResourceDAO.PERSON_RESOURCE, Rows.toLong(r.get("id")));
			}
		}
	}

	private Set<Long> accountsOf(Map<String, Object> employment) {
		Set<Long> ids = new TreeSet<>();
		for (Map<String, Object> link : db().select(EMPLOYMENT_ACCOUNT, Map.of("employmentid", employment.get("id")))) {
			ids.add(Rows.toLong(link.get("pwdmanagementid")));
		}
		return ids;
	}

	/** The user's default account in the configuration; a new one (with the user's code) when none. */
	private AccountBean defaultAccount(UserBean user, PwdCfgBean cfg) throws DBMSException {
		AccountBean a = new AccountBean();
		a.setPerson_id(user.getId());
		a.setPwdcfg_id(cfg.getId());
		a.setIsDefault(1L);
		BeanList<AccountBean> found = find(a, null);
		if (!found.isEmpty()) {
			return found.get(0);
		}
		a.setCode(user.getCode());
		a.setName(user.getName());
		a.setSurname(user.getSurname());
		a.setEmail(user.getEmail());
		AccountDAO accounts = new AccountDAO(logger);
		accounts.setDAO(this);
		return accounts.addAccount(a, true);
	}
}
