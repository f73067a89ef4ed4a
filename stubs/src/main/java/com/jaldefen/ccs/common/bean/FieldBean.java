// Stand-in for the product's FieldBean, which is not to be had (see README): a field of an
// authorization object as an entitlement holds it (entity "field", with columns authobjid and
// entitlementid): its value condition (0 ANY_FROM, 1 NONE_FROM, 2 ANY_BUT, 3 ALL_INTO) or range.
package com.jaldefen.ccs.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class FieldBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long eqCondition;
	private String minValue;
	private String maxValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getEqCondition() {
		return eqCondition;
	}

	public void setEqCondition(Long eqCondition) {
		this.eqCondition = eqCondition;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}
}
