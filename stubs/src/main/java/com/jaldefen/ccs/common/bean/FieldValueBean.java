// Stand-in for the product's FieldValueBean, which is not to be had (see README): one value of a
// field (entity "fieldvalue", with column fieldid).
package com.jaldefen.ccs.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class FieldValueBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
