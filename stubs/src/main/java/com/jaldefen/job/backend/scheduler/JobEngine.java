// Stand-in for the product's job engine (a host, see README): runs one scheduled job by its id,
// in this thread, as the engine would. A dispatcher job (dispatcher 1) is initialised, each of
// its packets runs in a new micro-engine, then its dependency packets (with IS_DEPENDENCY_PACKET
// set), then it ends. Any other job class is given the job's properties and executed, and its
// result becomes the job's output file. The job's state and end time are kept.
package com.jaldefen.job.backend.scheduler;

import com.jaldefen.job.backend.dao.JobDAO;
import com.jaldefen.job.backend.hbean.Job;
import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.client.AEngineJob;
import com.jaldefen.job.client.ASchedulerInt;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.performance.ADispatcher;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class JobEngine {

	private static final ILogger logger = Logger.getImpl(JobEngine.class);

	/** Runs the job and gives it back as it ended. */
	public static JobBean run(long jobId, String realm) throws BackendException {
		JobDAO dao = new JobDAO(logger);
		dao.setConnection(true, (String) null, "engine", "RUN", null);
		try {
			JobBean job = dao.load(JobBean.class, jobId);
			if (job == null) {
				throw new DBMSException(DAO.NOT_FOUND, "job " + jobId + " not found");
			}
			String dbUser = Global.getDBUser(job.getApplication(), realm);
			job.setState(JobStatus.JOB_RUNNING.getValue());
			dao.update(job);
			dao.commit();

			Job hjob = (Job) dao.getCntSQL().cmdHome.getSession().load(Job.class, jobId);
			List<JobProperty> jobProperties = new ArrayList<>();
			JobProperty probe = new JobProperty();
			probe.setJob(hjob);
			jobProperties.addAll(dao.getCntSQL().cmdHome.findByCriteria(probe));
			jobProperties.add(new JobProperty(hjob, JobKey.ID.getValue(), String.valueOf(jobId)));
			jobProperties.add(new JobProperty(hjob, JobKey.JOB_OPERATION.getValue(), String.valueOf(job.getOperation())));
			jobProperties.add(new JobProperty(hjob, JobKey.APPLICATION_NAME.getValue(), job.getApplication()));

			Properties work = new Properties();
			work.put(JobKey.ID.getValue(), jobId);
			work.put(JobKey.DBUSER.getValue(), dbUser);
			work.put(JobKey.REALM.getValue(), realm == null ? "" : realm);
			work.put(JobKey.APPLICATION_NAME.getValue(), job.getApplication());

			String error = null;
			try {
				if (Long.valueOf(1L).equals(job.getDispatcher())) {
					dispatch(jobId, job.getClassName(), jobProperties, realm, work, dao);
				} else {
					error = execute(job, jobProperties, work, dao);
				}
			} catch (Throwable t) {
				logger.error("job " + jobId + " failed", t);
				error = t.getMessage() == null ? t.toString() : t.getMessage();
			}

			job = dao.load(JobBean.class, jobId);
			if (!JobStatus.JOB_ERROR.getValue().equals(job.getState())) {
				job.setState(error == null ? JobStatus.JOB_END.getValue() : JobStatus.JOB_ERROR.getValue());
				job.setError(error);
			}
			job.setEndTime(new Date());
			dao.update(job);
			dao.commit();
			return job;
		} finally {
			dao.closeConnection();
		}
	}

	private static void dispatch(long jobId, String className, List<JobProperty> jobProperties, String realm,
			Properties work, JobDAO dao) throws Exception {
		ADispatcher dispatcher = (ADispatcher) create(className);
		dispatcher.init(jobProperties, realm);
		if (JobStatus.JOB_ERROR.getValue().equals(dao.load(JobBean.class, jobId).getState())) {
			return;
		}
		for (Packet p = dispatcher.getNextPacket(); p != null; p = dispatcher.getNextPacket()) {
			((AEngineJob) create(dispatcher.getEngineJobClassName())).execute(work, p);
		}
		List<Packet> dependencies = dispatcher.getDependencyPackages();
		if (dependencies != null) {
			Properties again = new Properties();
			again.putAll(work);
			again.put(JobKey.IS_DEPENDENCY_PACKET.getValue(), "true");
			for (Packet p : dependencies) {
				if (p != null) {
					((AEngineJob) create(dispatcher.getEngineJobClassName())).execute(again, p);
				}
			}
		}
		dispatcher.end(jobProperties);
	}

	/** Runs a job class in one call; gives the error that ended it, or null. */
	private static String execute(JobBean job, List<JobProperty> jobProperties, Properties work, JobDAO dao)
			throws Exception {
		ASchedulerInt scheduled = (ASchedulerInt) create(job.getClassName());
		scheduled.setJobProperties(jobProperties);
		String error = null;
		try {
			scheduled.execute(work, new StopProcess());
		} catch (Exception e) {
			logger.error("job " + job.getId() + " stopped", e);
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		InputStream result = null;
		try {
			result = scheduled.getResult();
		} catch (RuntimeException e) {
			logger.error("job " + job.getId() + " gave no result", e);
		}
		if (result != null) {
			try (InputStream in = result) {
				dao.insertBlob(job, null, JobBlobType.OUTPUT, in);
			}
		}
		return error;
	}

	private static Object create(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
