// Stand-in for the product's TransactionBean, which is not to be had (see README): a transaction
// of an SAP system (entity "transaction").
package com.jaldefen.ccs.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class TransactionBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Long application_id;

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

	public Long getApplication_id() {
		return application_id;
	}

	public void setApplication_id(Long application_id) {
		this.application_id = application_id;
	}
}
