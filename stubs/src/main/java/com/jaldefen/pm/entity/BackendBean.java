// Stand-in for the product's persistent-object base (the hbeans, see README): an entity of the
// stand-in database with its id.
package com.jaldefen.pm.entity;

import java.io.Serializable;

public abstract class BackendBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/** The primary key: null for an object that is not stored. */
	public Long getKey() {
		return id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
