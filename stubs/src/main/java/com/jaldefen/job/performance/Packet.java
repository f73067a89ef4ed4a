// Stand-in for the product's packet of work (see README): the elements that one run of a
// micro-engine handles.
package com.jaldefen.job.performance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Packet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Object> list;

	public Packet(List<?> elements) {
		this.list = new ArrayList<>(elements);
	}

	public List<Object> getList() {
		return list;
	}

	public int getSize() {
		return list.size();
	}

	public Object getElement(int index) {
		return list.get(index);
	}
}
