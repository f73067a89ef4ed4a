// Stand-in for the product's TaskBean (see README): an activity (entity task) of an environment;
// parent is the id of the activity above it, path the codes from the root down to it ("/ROOT/A/B").
package com.jaldefen.rpd.common.bean;

public class TaskBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String description;
	private Long environment_id;
	private String environment_name;
	private Long parent;
	private String path;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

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

	public Long getEnvironment_id() {
		return environment_id;
	}

	public void setEnvironment_id(Long environment_id) {
		this.environment_id = environment_id;
	}

	public String getEnvironment_name() {
		return environment_name;
	}

	public void setEnvironment_name(String environment_name) {
		this.environment_name = environment_name;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
