// Stand-in for the product's RiskEntitlementDAO, which is not to be had (see README): the
// authorization objects of a risk entitlement, and their fields with values.
package com.jaldefen.ccs.backend.dao;

import com.jaldefen.ccs.common.bean.AuthObjBean;
import com.jaldefen.ccs.common.bean.FieldBean;
import com.jaldefen.ccs.common.bean.FieldValueBean;
import com.jaldefen.ccs.common.bean.profilerisk.RiskProfileBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.Map;

public class RiskEntitlementDAO extends CcsDAO {

	public RiskEntitlementDAO(ILogger logger) {
		super(logger);
	}

	/**
	 * Links the authorization object of that name and system to the risk entitlement, with its
	 * riskCondition; create stores the object when the system has none of that name. Gives the
	 * stored object.
	 */
	public AuthObjBean addAuthObj(AuthObjBean authObj, RiskProfileBean riskEntitlement, boolean create) throws DBMSException {
		AuthObjBean probe = new AuthObjBean();
		probe.setName(authObj.getName());
		probe.setApplication_id(authObj.getApplication_id());
		BeanList<AuthObjBean> found = find(probe, null);
		if (found.isEmpty() && !create) {
			throw new DBMSException(NOT_FOUND, "AuthObject " + authObj.getName() + " not found");
		}
		AuthObjBean ao = found.isEmpty() ? insert(probe) : found.get(0);
		Long link = link("entitlementauthobj", Map.of("entitlementid", riskEntitlement.getId(), "authobjid", ao.getId()));
		Map<String, Object> condition = new HashMap<>();
		condition.put("riskcondition", authObj.getRiskCondition());
		db().update(cnt(), "entitlementauthobj", link, condition);
		ao.setRiskCondition(authObj.getRiskCondition());
		return ao;
	}

	/** Stores the field, with its condition, under the authorization object of the risk entitlement, and its values. */
	public void insertAuthObjectField(FieldBean field, BeanList<FieldValueBean> values, AuthObjBean authObj,
			RiskProfileBean riskEntitlement) throws DBMSException {
		Map<String, Object> row = new HashMap<>(Rows.columns(field, true));
		row.put("authobjid", authObj.getId());
		row.put("entitlementid", riskEntitlement.getId());
		field.setId(link(Rows.entity(FieldBean.class), row));
		for (FieldValueBean v : values) {
			v.setId(link(Rows.entity(FieldValueBean.class), Map.of("fieldid", field.getId(), "value", v.getValue())));
		}
	}
}
