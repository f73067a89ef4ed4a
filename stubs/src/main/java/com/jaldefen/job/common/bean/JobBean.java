// Stand-in for the product's job bean (see README): a job of the job engine stand-in.
package com.jaldefen.job.common.bean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.Date;

@Table("job")
public class JobBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Long operation;
	private String application;
	private String fileFormat;
	private String attr5;
	private Long dispatcher;
	private String className;
	private Long state;
	private Date startTime;
	private Date endTime;
	private String error;

	public JobBean() {
	}

	public JobBean(long id, String name) {
		setId(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getOperation() {
		return operation;
	}

	public void setOperation(Long operation) {
		this.operation = operation;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	public String getAttr5() {
		return attr5;
	}

	public void setAttr5(String attr5) {
		this.attr5 = attr5;
	}

	public Long getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(Long dispatcher) {
		this.dispatcher = dispatcher;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
