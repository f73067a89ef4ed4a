// Stand-in for the product's job property bean (see README): a named value of a job.
package com.jaldefen.job.common.bean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

@Table("jobproperty")
public class PropertyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String description;
	private Long job_id;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getJob_id() {
		return job_id;
	}

	public void setJob_id(Long job_id) {
		this.job_id = job_id;
	}
}
