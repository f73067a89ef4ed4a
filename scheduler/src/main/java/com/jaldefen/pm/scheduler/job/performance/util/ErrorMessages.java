/*
 * Collects error lines for one file, each ending in CRLF, and can store them as a single output
 * blob against a job. Messages are only kept in memory until flush concatenates them in insertion
 * order and writes them through a job DAO connection.
 */
package com.jaldefen.pm.scheduler.job.performance.util;

import com.jaldefen.job.backend.dao.JobDAO;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;
import com.jaldefen.toolkit.common.BackendException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ErrorMessages implements Serializable {

	private static final long serialVersionUID = 5572792432583129004L;
	private static final ILogger logger = Logger.getImpl(ErrorMessages.class);

	private String fileName;
	private List<String> messages;

	public ErrorMessages(String fileName) {
		this.fileName = fileName;
		this.messages = new ArrayList<>();
	}

	/**
	 * The file name defaults to the empty string instead of null, so getFileName never returns
	 * null for this constructor.
	 */
	public ErrorMessages() {
		this.fileName = "";
		this.messages = new ArrayList<>();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the live backing list, so callers can see and change the stored messages directly.
	 */
	public List<String> getMessages() {
		return messages;
	}

	public void addMessage(String msg) {
		messages.add(msg + "\r\n");
	}

	/**
	 * A call such as ("bad id", 12) stores "[ERROR] LINE: 12 - bad id" followed by CRLF, the same
	 * prefix that ABatch.errorWrite uses.
	 */
	public void addMessage(String msg, int position) {
		messages.add("[ERROR] LINE: " + position + " - " + msg + "\r\n");
	}

	/**
	 * Nothing is written when no messages are queued, so no DB connection is opened in that case.
	 */
	public void flush(Long jobId, String dbUser, String application) throws BackendException {
		if (this.size() == 0) {
			return;
		}
		StringBuilder all = new StringBuilder();
		messages.forEach(all::append);
		InputStream is;
		JobDAO jobDao = new JobDAO(logger);

		// A failure while connecting or inserting is logged and printed, and is not thrown, so the
		// caller is not told the blob was lost.
		try {
			jobDao.setConnection(true, dbUser, null, null, application);
			is = new ByteArrayInputStream(all.toString().getBytes());
			// Only the job id is used to build the bean, and the name is left null.
			JobBean jobBean = new JobBean(jobId.longValue(), null);
			jobDao.insertBlob(jobBean, null, JobBlobType.OUTPUT, is);
			jobDao.closeConnection();
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			jobDao.closeConnection();
		}

	}

	public int size() {
		return messages.size();
	}

}
