// Stand-in for the product's job service (see README): schedules jobs, with their properties and
// files, in the stand-in database. Each call is committed at once.
package com.jaldefen.job.backend.business.direct;

import com.jaldefen.job.backend.dao.JobDAO;
import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.bean.PropertyBean;
import com.jaldefen.job.common.interfaces.IJob;
import com.jaldefen.job.common.interfaces.IJobDirect;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class JobDirect implements IJobDirect, IJob {

	public JobBean insert(JobBean job, BeanList<PropertyBean> properties, IdeasApplications application, JobAbstractDAO dao)
			throws BackendException {
		job.setState(JobStatus.JOB_SCHEDULED.getValue());
		job.setStartTime(new Date());
		dao.insert(job);
		if (properties != null) {
			for (PropertyBean p : properties) {
				p.setJob_id(job.getId());
				dao.insert(p);
			}
		}
		dao.commit();
		return job;
	}

	public BeanList<JobBean> find(JobBean job, Paging paging, IdeasApplications application, JobAbstractDAO dao)
			throws BackendException {
		return dao.find(job, paging);
	}

	public void update(JobBean job, IdeasApplications application, JobAbstractDAO dao) throws BackendException {
		dao.update(job);
		dao.commit();
	}

	public void insertBlob(JobBean job, String fileName, JobBlobType type, String filePath, JobAbstractDAO dao)
			throws BackendException {
		try (InputStream in = new FileInputStream(filePath)) {
			blobs(dao).insertBlob(job, fileName, type, in);
		} catch (IOException e) {
			throw new DBMSException(0, e.getMessage());
		}
	}

	public JobBlob getBlob(JobBean job, String fileName, JobBlobType type, JobAbstractDAO dao) throws BackendException {
		return blobs(dao).getBlob(job, fileName, type);
	}

	private static JobDAO blobs(JobAbstractDAO dao) {
		JobDAO blobs = new JobDAO(null);
		blobs.setDAO(dao);
		return blobs;
	}
}
