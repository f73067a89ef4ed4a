// Stand-in for the product's ApplicationDAO of the SAP risk back end, which is not to be had (see
// README): its systems, and the risk entitlements (SAP authorizations) on them.
package com.jaldefen.ccs.backend.dao;

import com.jaldefen.ccs.common.bean.profilerisk.RiskProfileBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.toolkit.common.DBMSException;

public class ApplicationDAO extends CcsDAO {

	public ApplicationDAO(ILogger logger) {
		super(logger);
	}

	/** Stores the risk entitlement: a new entitlement, or its own row when it has an id. */
	public RiskProfileBean insertRiskProfile(RiskProfileBean profile) throws DBMSException {
		if (profile.getId() != null) {
			return update(profile);
		}
		entitlements().insertEntitlement(profile);
		return profile;
	}

	/** Removes the risk entitlement with its authorization objects' links, fields and values. */
	public void deleteRiskProfile(RiskProfileBean profile) throws DBMSException {
		for (Long field : unlink("field", "entitlementid", profile.getId())) {
			unlink("fieldvalue", "fieldid", field);
		}
		unlink("entitlementauthobj", "entitlementid", profile.getId());
		entitlements().deleteEntitlement(profile);
	}

	private EntitlementDAO entitlements() {
		EntitlementDAO dao = new EntitlementDAO(logger);
		dao.setDAO(this);
		return dao;
	}
}
