// Stand-in for the product's paging of finds (see README): a page number (from 1) and a page
// size; size 0 means every row.
package com.jaldefen.pm.entity;

import java.io.Serializable;
import java.util.List;

public class Paging implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page = 1;
	private int pageSize;

	public Paging() {
	}

	public Paging(int pageSize) {
		this.pageSize = pageSize;
	}

	public Paging(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	/** The rows of this page out of all matches, in their order. */
	public <T> BeanList<T> apply(List<T> all) {
		if (pageSize <= 0) {
			return new BeanList<>(all);
		}
		int from = Math.min(all.size(), Math.max(page - 1, 0) * pageSize);
		return new BeanList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
	}
}
