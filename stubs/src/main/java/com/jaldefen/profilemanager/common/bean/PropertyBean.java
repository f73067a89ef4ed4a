// Stand-in for the product's PropertyBean, which is not to be had (see README): the property of
// an entitlement or application under a key (entity property), with its values (rows of entity
// propertyvalue, kept by the property DAOs). Whether it is multi-valued comes from its key.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.ArrayList;
import java.util.List;

public class PropertyBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private Long propertyKey_id;
	private boolean local;
	private Long inheritable;
	private boolean propertyKey_multiple;
	private List<String> values = new ArrayList<>();

	public Long getPropertyKey_id() {
		return propertyKey_id;
	}

	public void setPropertyKey_id(Long propertyKey_id) {
		this.propertyKey_id = propertyKey_id;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public Long getInheritable() {
		return inheritable;
	}

	public void setInheritable(Long inheritable) {
		this.inheritable = inheritable;
	}

	public void setPropertyKey_multiple(boolean propertyKey_multiple) {
		this.propertyKey_multiple = propertyKey_multiple;
	}

	public boolean isMultiValue() {
		return propertyKey_multiple;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public List<String> getMultiValue() {
		return values;
	}

	public void addValue(String value) {
		values.add(value);
	}
}
