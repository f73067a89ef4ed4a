// Stand-in for the product's AccountTypeDAO (see README): the types of account (entity
// accounttype), through the generic find and insert.
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class AccountTypeDAO extends DAO {

	public AccountTypeDAO(ILogger logger) {
		super(logger);
	}
}
