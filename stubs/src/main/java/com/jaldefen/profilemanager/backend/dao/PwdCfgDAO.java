// Stand-in for the product's PwdCfgDAO (see README): account configurations (entity pwdcfg), their
// account attributes (entity pwdcfgattrkey) and the accounts in them.
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.Map;

public class PwdCfgDAO extends DAO {

	public PwdCfgDAO(ILogger logger) {
		super(logger);
	}

	public PwdCfgBean insertPwdCfg(PwdCfgBean cfg) throws DBMSException {
		return insert(cfg);
	}

	public BeanList<PwdCfgBean> findAB(PwdCfgBean probe, Paging paging) throws DBMSException {
		return find(probe, paging);
	}

	/** The accounts that match the probe in the configuration (by its id or name), of the user when one is given. */
	public BeanList<AccountBean> findAccount(AccountBean probe, UserBean user, PwdCfgBean cfg, boolean b, Paging paging, String by)
			throws DBMSException {
		if (cfg.getId() != null) {
			probe.setPwdcfg_id(cfg.getId());
		}
		if (cfg.getName() != null) {
			probe.setPwdcfg_name(cfg.getName());
		}
		if (user != null) {
			probe.setPerson_id(user.getId());
		}
		return find(probe, paging);
	}

	public void insertAttrKeys(BeanList<PwdCfgAttrKeyBean> keys, PwdCfgBean cfg) throws DBMSException {
		for (PwdCfgAttrKeyBean k : keys) {
			k.setPwdCfg_id(cfg.getId());
			insert(k);
		}
	}

	public void updateAttrKeys(BeanList<PwdCfgAttrKeyBean> keys, PwdCfgBean cfg) throws DBMSException {
		for (PwdCfgAttrKeyBean k : keys) {
			k.setPwdCfg_id(cfg.getId());
			update(k);
		}
	}

	/** Removes the account attributes with their values on the accounts. */
	public void deleteAttrKeys(BeanList<PwdCfgAttrKeyBean> keys, PwdCfgBean cfg) throws DBMSException {
		for (PwdCfgAttrKeyBean k : keys) {
			for (Map<String, Object> value : db().select(AccountDAO.ATTR_VALUE, Map.of("pwdcfgattrkeyid", k.getId()))) {
				db().delete(cnt(), AccountDAO.ATTR_VALUE, Rows.toLong(value.get("id")));
			}
			delete(k);
		}
	}
}
