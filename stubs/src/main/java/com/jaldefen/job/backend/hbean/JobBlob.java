// Stand-in for the product's job file hbean (see README): the input or output file of a job.
package com.jaldefen.job.backend.hbean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.entity.BackendBean;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

@Table("jobblob")
public class JobBlob extends BackendBean {

	private static final long serialVersionUID = 1L;

	private Long type;
	private String fileName;
	private Job job;
	private byte[] content;

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/** The file's bytes; null when the job has no such file. */
	public InputStream getBinaryStream() throws SQLException {
		return content == null ? null : new ByteArrayInputStream(content);
	}
}
