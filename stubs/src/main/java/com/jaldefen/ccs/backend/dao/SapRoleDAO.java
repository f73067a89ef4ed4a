// Stand-in for the product's SapRoleDAO, which is not to be had (see README): authorization
// objects, and the transactions and authorization objects (with a field's range) of an SAP role.
package com.jaldefen.ccs.backend.dao;

import com.jaldefen.ccs.common.bean.AuthObjBean;
import com.jaldefen.ccs.common.bean.FieldBean;
import com.jaldefen.ccs.common.bean.TransactionBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.Map;

public class SapRoleDAO extends CcsDAO {

	public SapRoleDAO(ILogger logger) {
		super(logger);
	}

	public AuthObjBean insertAuthObject(AuthObjBean authObj) throws DBMSException {
		return insert(authObj);
	}

	/** Links each transaction to the role. */
	public void addTransactions(BeanList<TransactionBean> transactions, EntitlementBean role) throws DBMSException {
		for (TransactionBean t : transactions) {
			link("entitlementtransaction", Map.of("entitlementid", role.getId(), "transactionid", t.getId()));
		}
	}

	/** Links each authorization object to the role, with the field (and its range) when given. */
	public void addAuthObject(BeanList<AuthObjBean> authObjs, EntitlementBean role, FieldBean field) throws DBMSException {
		for (AuthObjBean ao : authObjs) {
			link("entitlementauthobj", Map.of("entitlementid", role.getId(), "authobjid", ao.getId()));
			if (field != null) {
				Map<String, Object> row = new HashMap<>(Rows.columns(field, true));
				row.put("authobjid", ao.getId());
				row.put("entitlementid", role.getId());
				field.setId(link(Rows.entity(FieldBean.class), row));
			}
		}
	}
}
