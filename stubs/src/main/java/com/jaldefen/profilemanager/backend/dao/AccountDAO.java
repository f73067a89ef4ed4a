// Stand-in for the product's AccountDAO (see README): the accounts of users (entity pwdmanagement,
// with the codes of their user and configuration) and their attribute values (entity
// pwdmanagementattrval).
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdManagementAttrValBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.List;
import java.util.Map;

public class AccountDAO extends DAO {

	public static final String ACCOUNT = "pwdmanagement";
	public static final String ATTR_VALUE = "pwdmanagementattrval";

	/** Error code of an account whose removal would take away entitlements that use another account. */
	public static final int ACCOUNT_SHARED = 322;

	public AccountDAO(ILogger logger) {
		super(logger);
	}

	public AccountBean addAccount(AccountBean account, boolean b) throws DBMSException {
		fillCodes(account);
		return insert(account);
	}

	public AccountBean updateAccount(AccountBean account) throws DBMSException {
		fillCodes(account);
		return update(account);
	}

	public BeanList<AccountBean> findAccount(AccountBean probe, Paging paging) throws DBMSException {
		return find(probe, paging);
	}

	/**
	 * Removes the account with its attribute values and the user's entitlements that use it; error
	 * 322 when one of those also uses another account.
	 */
	public void deleteAccount(AccountBean account) throws DBMSException {
		List<Map<String, Object>> links = db().select(PersonJRDAO.EMPLOYMENT_ACCOUNT, Map.of("pwdmanagementid", account.getId()));
		for (Map<String, Object> link : links) {
			for (Map<String, Object> other : db().select(PersonJRDAO.EMPLOYMENT_ACCOUNT, Map.of("employmentid", link.get("employmentid")))) {
				if (!Store.same(account.getId(), other.get("pwdmanagementid"))) {
					throw new DBMSException(ACCOUNT_SHARED, "account " + account.getCode() + " shares entitlements with another account");
				}
			}
		}
		PersonJRDAO entitlements = new PersonJRDAO(logger);
		entitlements.setDAO(this);
		for (Map<String, Object> link : links) {
			Map<String, Object> employment = db().row(PersonJRDAO.EMPLOYMENT, Rows.toLong(link.get("employmentid")));
			UserBean user = new UserBean();
			user.setId(Rows.toLong(employment.get("personid")));
			EntitlementBean e = new EntitlementBean();
			e.setId(Rows.toLong(employment.get("entitlementid")));
			e.setEmploymentId(Rows.toLong(employment.get("id")));
			entitlements.removeEntitlement(user, null, new BeanList<>(List.of(e)));
		}
		for (Map<String, Object> value : db().select(ATTR_VALUE, Map.of("pwdmanagementid", account.getId()))) {
			db().delete(cnt(), ATTR_VALUE, Rows.toLong(value.get("id")));
		}
		delete(account);
	}

	/** Stores the values on the account for the attribute (a value with an id replaces its row). */
	public void insertAttrValue(BeanList<PwdManagementAttrValBean> values, PwdCfgAttrKeyBean key, AccountBean account) throws DBMSException {
		for (PwdManagementAttrValBean v : values) {
			v.setPwdCfgAttrKey_id(key.getId());
			v.setPwdManagement_id(account.getId());
			if (v.getId() == null) {
				insert(v);
			} else {
				update(v);
			}
		}
	}

	/** Sets the codes of the account's user and configuration from their ids. */
	private void fillCodes(AccountBean account) throws DBMSException {
		UserBean user = load(UserBean.class, account.getPerson_id());
		account.setPerson_code(user == null ? null : user.getCode());
		PwdCfgBean cfg = load(PwdCfgBean.class, account.getPwdcfg_id());
		account.setPwdcfg_name(cfg == null ? null : cfg.getName());
	}
}
