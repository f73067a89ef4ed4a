// Stand-in for the product's dispatcher base (see README): a job that the engine asks for
// packets, each run by a new micro-engine of getEngineJobClassName.
package com.jaldefen.job.performance;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;

import java.util.List;

public abstract class ADispatcher {

	protected ILogger logger = Logger.getImpl(getClass());

	protected String dbUser;

	public abstract void init(List<JobProperty> jobProperties, String realm);

	/** The next packet; null when there are no more. */
	public abstract Packet getNextPacket();

	public abstract void end(List<JobProperty> jobProperties);

	public abstract String getEngineJobClassName();

	/** Packets to run again, after all the others, as dependency packets; null for none. */
	public abstract List<Packet> getDependencyPackages();
}
