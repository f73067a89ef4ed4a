// Stand-in for the product's Person hbean (see README): the same rows as UserBean.
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.entity.BackendBean;

@Table("person")
public class Person extends BackendBean {

	private static final long serialVersionUID = 1L;

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
