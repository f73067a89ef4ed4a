// Stand-in for the product's TargetDAO, which is not to be had (see README): targets (entity
// target), through the DAO base's lookups and insert.
package com.jaldefen.profilemanager.backend.dao.application;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class TargetDAO extends DAO {

	public TargetDAO(ILogger logger) {
		super(logger);
	}
}
