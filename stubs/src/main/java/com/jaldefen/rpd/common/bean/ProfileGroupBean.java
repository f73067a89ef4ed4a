// Stand-in for the product's ProfileGroupBean (see README): a node (entity profilegroup) of a
// profile-group tree: root is the id of the tree's root node (its own id for a root, which belongs
// to an activity), parent the node above, type a ProfileGroupType value, condition 1 for AND and 0
// for OR; a node may hold a permission (entitlement_id), a right (serviceAttribute_id) and a value.
package com.jaldefen.rpd.common.bean;

public class ProfileGroupBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long root;
	private Long parent;
	private Long type;
	private Long condition;
	private Long entitlement_id;
	private Long serviceAttribute_id;
	private String serviceAttribute_name;
	private String value;
	private Long task_id;

	public ProfileGroupBean() {
	}

	public ProfileGroupBean(Long id, String name, Long root, Long parent, Long type, Long condition, Long entitlement_id,
			Long serviceAttribute_id, String serviceAttribute_name, String value) {
		setId(id);
		this.name = name;
		this.root = root;
		this.parent = parent;
		this.type = type;
		this.condition = condition;
		this.entitlement_id = entitlement_id;
		this.serviceAttribute_id = serviceAttribute_id;
		this.serviceAttribute_name = serviceAttribute_name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getRoot() {
		return root;
	}

	public void setRoot(Long root) {
		this.root = root;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getCondition() {
		return condition;
	}

	public void setCondition(Long condition) {
		this.condition = condition;
	}

	public Long getEntitlement_id() {
		return entitlement_id;
	}

	public void setEntitlement_id(Long entitlement_id) {
		this.entitlement_id = entitlement_id;
	}

	public Long getServiceAttribute_id() {
		return serviceAttribute_id;
	}

	public void setServiceAttribute_id(Long serviceAttribute_id) {
		this.serviceAttribute_id = serviceAttribute_id;
	}

	public String getServiceAttribute_name() {
		return serviceAttribute_name;
	}

	public void setServiceAttribute_name(String serviceAttribute_name) {
		this.serviceAttribute_name = serviceAttribute_name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getTask_id() {
		return task_id;
	}

	public void setTask_id(Long task_id) {
		this.task_id = task_id;
	}
}
