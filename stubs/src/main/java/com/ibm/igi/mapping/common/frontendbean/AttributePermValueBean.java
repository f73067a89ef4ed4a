// Stand-in for the product's AttributePermValueBean, which is not to be had (see README): a value
// of an attribute-permission mapping and its right value (entity "attributepermvalue"; column
// attributemappingid is the mapping's id).
package com.ibm.igi.mapping.common.frontendbean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class AttributePermValueBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private Long attributeMapping_id;
	private String attributeValue;
	private String rightValue;
	private Long asDefault;
	private Long inactive;

	public Long getAttributeMapping_id() {
		return attributeMapping_id;
	}

	public void setAttributeMapping_id(Long attributeMapping_id) {
		this.attributeMapping_id = attributeMapping_id;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public String getRightValue() {
		return rightValue;
	}

	public void setRightValue(String rightValue) {
		this.rightValue = rightValue;
	}

	public Long getAsDefault() {
		return asDefault;
	}

	public void setAsDefault(Long asDefault) {
		this.asDefault = asDefault;
	}

	public Long getInactive() {
		return inactive;
	}

	public void setInactive(Long inactive) {
		this.inactive = inactive;
	}
}
