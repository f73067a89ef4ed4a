// Stand-in for the product's AttributePermMappingBean, which is not to be had (see README): an
// attribute of a target mapped to a permission (entity "attributepermmapping"); the flags are 0
// or 1.
package com.ibm.igi.mapping.common.frontendbean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class AttributePermMappingBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private String target;
	private String type;
	private Long required;
	private Long singleValue;
	private Long useValue;
	private String permissionName;
	private String application;
	private Long enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getRequired() {
		return required;
	}

	public void setRequired(Long required) {
		this.required = required;
	}

	public Long getSingleValue() {
		return singleValue;
	}

	public void setSingleValue(Long singleValue) {
		this.singleValue = singleValue;
	}

	public Long getUseValue() {
		return useValue;
	}

	public void setUseValue(Long useValue) {
		this.useValue = useValue;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Long getEnabled() {
		return enabled;
	}

	public void setEnabled(Long enabled) {
		this.enabled = enabled;
	}
}
