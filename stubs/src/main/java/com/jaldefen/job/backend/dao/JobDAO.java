// Stand-in for the product's job DAO (see README): the files of a job. A job has one file of
// each type; storing one replaces the one before, and is committed at once.
package com.jaldefen.job.backend.dao;

import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.Job;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.toolkit.common.DBMSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class JobDAO extends JobAbstractDAO {

	public JobDAO(ILogger logger) {
		super(logger);
	}

	public void insertBlob(JobBean job, String fileName, JobBlobType type, InputStream content) throws DBMSException {
		byte[] bytes;
		try {
			bytes = content.readAllBytes();
		} catch (IOException e) {
			throw new DBMSException(0, e.getMessage());
		}
		JobBlob probe = probe(job, type);
		for (Map<String, Object> row : select(probe)) {
			db().delete(cnt(), "jobblob", Rows.toLong(row.get("id")));
		}
		Map<String, Object> row = Rows.columns(probe, true);
		row.put("filename", fileName);
		row.put("content", bytes);
		db().insert(cnt(), "jobblob", row);
		commit();
	}

	/** The job's file of that type (and name, when one is given); its stream is null when there is none. */
	public JobBlob getBlob(JobBean job, String fileName, JobBlobType type) throws DBMSException {
		JobBlob probe = probe(job, type);
		probe.setFileName(fileName);
		for (Map<String, Object> row : select(probe)) {
			return (JobBlob) cnt().cmdHome.getSession().load(JobBlob.class, Rows.toLong(row.get("id")));
		}
		return probe;
	}

	private static JobBlob probe(JobBean job, JobBlobType type) {
		Job j = new Job();
		j.setId(job.getId());
		JobBlob blob = new JobBlob();
		blob.setJob(j);
		blob.setType(type.getValue());
		return blob;
	}
}
