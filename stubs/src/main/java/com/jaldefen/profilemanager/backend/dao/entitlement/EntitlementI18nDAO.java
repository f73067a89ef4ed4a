// Stand-in for the product's EntitlementI18nDAO, which is not to be had (see README): the names
// and descriptions of entitlements by language (entity entitlementi18n: entitlementid, language,
// name, description).
package com.jaldefen.profilemanager.backend.dao.entitlement;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.I18nEntityBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasLanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitlementI18nDAO extends DAO {

	public static final String I18N = "entitlementi18n";

	public EntitlementI18nDAO(ILogger logger) {
		super(logger);
	}

	/**
	 * Stores the localized name and description (nameI18n, descriptionI18n; a null description
	 * keeps the stored one) of each entity in its language; without a language they become the
	 * entitlement's own name and description. Then stores the entitlement.
	 */
	public void updateEntitlementI18n(BeanList<I18nEntityBean<EntitlementBean>> list, EntitlementBean entitlement) throws DBMSException {
		for (I18nEntityBean<EntitlementBean> i : list) {
			EntitlementBean e = i.getEntity();
			if (i.getLanguage() == null || i.getLanguage() == IdeasLanguage.UNUSED) {
				if (e.getNameI18n() != null) {
					e.setName(e.getNameI18n());
				}
				if (e.getDescriptionI18n() != null) {
					e.setDescription(e.getDescriptionI18n());
				}
				continue;
			}
			Map<String, Object> v = new HashMap<>();
			v.put("entitlementid", e.getId());
			v.put("language", i.getLanguage().getCode());
			List<Map<String, Object>> rows = db().select(I18N, v);
			v.put("name", e.getNameI18n());
			if (e.getDescriptionI18n() != null) {
				v.put("description", e.getDescriptionI18n());
			}
			if (rows.isEmpty()) {
				db().insert(cnt(), I18N, v);
			} else {
				db().update(cnt(), I18N, Rows.toLong(rows.get(0).get("id")), v);
			}
		}
		update(entitlement);
	}
}
