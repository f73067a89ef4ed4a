// Stand-in for the product's DAO of the job engine (see README).
package com.jaldefen.job.backend.dao.db;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class JobAbstractDAO extends DAO {

	public JobAbstractDAO(ILogger logger) {
		super(logger);
	}
}
