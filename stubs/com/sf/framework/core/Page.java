// Stand-in for the maker's framework, which can't be had here.
package com.sf.framework.core;

import com.sf.framework.base.IPage;

import java.util.Collection;

public class Page<T> implements IPage<T> {

	private final Collection<T> data;
	private final int total;
	private final int pageSize;
	private final int pageIndex;

	public Page(Collection<T> data, int total, int pageSize, int pageIndex) {
		this.data = data;
		this.total = total;
		this.pageSize = pageSize;
		this.pageIndex = pageIndex;
	}

	public Collection<T> getData() {
		return data;
	}

	public int getTotal() {
		return total;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
