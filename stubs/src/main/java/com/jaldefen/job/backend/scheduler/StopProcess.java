// Stand-in for the product's stop request of a running job (see README).
package com.jaldefen.job.backend.scheduler;

public class StopProcess {

	private volatile boolean stopped;

	public void stop() {
		stopped = true;
	}

	public void throwExceptionifStopped() throws InterruptedException {
		if (stopped) {
			throw new InterruptedException("Job stopped");
		}
	}
}
