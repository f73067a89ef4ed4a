// Stand-in for the product's ServiceAttributeBean, which is not to be had (see README): a right
// of a permission (entity serviceattribute), with its default value; values holds a user's values
// of it when RightsDAO.findPersonRights gives it.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.ArrayList;
import java.util.List;

public class ServiceAttributeBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long entitlement_id;
	private String content;
	private Long lookup;
	private Long multiple;
	private Long required;
	private String value;
	private String attr1;
	private List<String> values = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getEntitlement_id() {
		return entitlement_id;
	}

	public void setEntitlement_id(Long entitlement_id) {
		this.entitlement_id = entitlement_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getLookup() {
		return lookup;
	}

	public void setLookup(Long lookup) {
		this.lookup = lookup;
	}

	public Long getMultiple() {
		return multiple;
	}

	public void setMultiple(Long multiple) {
		this.multiple = multiple;
	}

	public Long getRequired() {
		return required;
	}

	public void setRequired(Long required) {
		this.required = required;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}

	public List<String> getValues() {
		return values;
	}
}
