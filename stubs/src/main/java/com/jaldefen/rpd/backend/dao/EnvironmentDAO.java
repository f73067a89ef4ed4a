// Stand-in for the product's EnvironmentDAO (see README): the rpd environments (entity
// environment), found through the DAO base's checkAB.
package com.jaldefen.rpd.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class EnvironmentDAO extends DAO {

	public EnvironmentDAO(ILogger logger) {
		super(logger);
	}
}
