// Stand-in for the product's RemediationDAO (see README): the remediations (entity remediation).
package com.jaldefen.rpd.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.rpd.common.bean.RemediationBean;
import com.jaldefen.toolkit.common.DBMSException;

public class RemediationDAO extends DAO {

	public RemediationDAO(ILogger logger) {
		super(logger);
	}

	/** Stores a new remediation. */
	public RemediationBean insertRemediation(RemediationBean r) throws DBMSException {
		return insert(r);
	}
}
