// Stand-in for the product's UserTypeBean (see README): a type of user (entity persontype).
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

@Table("persontype")
public class UserTypeBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
