// Stand-in for the product's micro-engine base (see README).
package com.jaldefen.job.client;

import com.jaldefen.job.performance.Packet;
import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;

import java.util.Properties;

public abstract class AEngineJob {

	protected ILogger logger = Logger.getImpl(getClass());

	public abstract boolean execute(Properties properties, Packet packet);

	/** True for null and for a text of blanks only. */
	protected boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
