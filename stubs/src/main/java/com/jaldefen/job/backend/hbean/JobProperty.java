// Stand-in for the product's job property hbean (see README): the same rows as the job's
// PropertyBean.
package com.jaldefen.job.backend.hbean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.entity.BackendBean;

@Table("jobproperty")
public class JobProperty extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private Job job;

	public JobProperty() {
	}

	public JobProperty(Job job, String name, String value) {
		this.job = job;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}
}
