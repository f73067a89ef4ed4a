// Stand-in for the product's per-user log registry: hands on to java.util.logging (see README).
package com.jaldefen.toolkit.common;

import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

public class Log {

	public static ILogger getLog(String dbUser, IdeasApplications application) {
		return Logger.getImpl((application == null ? "UNKNOWN" : application.getName()) + "." + dbUser);
	}
}
