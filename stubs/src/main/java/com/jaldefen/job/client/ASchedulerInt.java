// Stand-in for the product's scheduled-job base (see README): a job class that the engine runs
// in one call.
package com.jaldefen.job.client;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public abstract class ASchedulerInt {

	protected ILogger logger = Logger.getImpl(getClass());

	protected boolean stop;

	public abstract boolean execute(Properties workProperties, StopProcess stopProcess) throws Exception;

	/** The job's properties, before execute. */
	public void setJobProperties(List<JobProperty> jobProperties) {
	}

	/** The job's output file, after execute; null for none. */
	public InputStream getResult() {
		return null;
	}
}
