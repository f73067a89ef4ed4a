// Stand-in for the product's AttributeMappingDAO, which is not to be had (see README): the
// connection on whose rows the mapping service works.
package com.ibm.igi.mapping.backend.attribute.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class AttributeMappingDAO extends DAO {

	public AttributeMappingDAO(ILogger logger) {
		super(logger);
	}
}
