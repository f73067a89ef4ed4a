// Stand-in for the product's exception checker (see README): logs the failure and ends the
// DAO's connection, dropping what it did not commit.
package com.jaldefen.toolkit.utility;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;

public class ExceptionChecker {

	public static void check(Exception ex, DAO dao, ILogger logger) {
		if (logger != null) {
			logger.error("", ex);
		}
		if (dao != null) {
			dao.closeConnection();
		}
	}
}
