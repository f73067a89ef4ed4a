// Stand-in for the product's bean list, which is not to be had (see README).
package com.jaldefen.pm.entity;

import java.util.ArrayList;
import java.util.Collection;

public class BeanList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public BeanList() {
	}

	public BeanList(Collection<? extends T> items) {
		super(items);
	}
}
