// Stand-in for the product's job hbean (see README): the same rows as JobBean.
package com.jaldefen.job.backend.hbean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.entity.BackendBean;

@Table("job")
public class Job extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String application;
	private Long operation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Long getOperation() {
		return operation;
	}

	public void setOperation(Long operation) {
		this.operation = operation;
	}
}
