// Stand-in for the maker's framework, which can't be had here: one page of rows, with the total.
package com.sf.framework.core;

import com.sf.framework.base.IPage;

import java.util.Collection;

public class Page<T> implements IPage<T> {

	private final Collection<T> data;
	private final int total;

	public Page(Collection<T> data, int total, int pageSize, int pageIndex) {
		this.data = data;
		this.total = total;
	}

	public Collection<T> getData() {
		return data;
	}

	public int getTotal() {
		return total;
	}
}
