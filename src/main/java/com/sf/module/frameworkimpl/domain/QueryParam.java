/*
 * Carries a paged search's filters, page size, page index and sort order from the caller to the
 * DAO paging methods.
 */
package com.sf.module.frameworkimpl.domain;

import java.util.HashMap;
import java.util.Map;

/** A paged query: named filter values, page size, zero-based page index and sort order. */
public class QueryParam {

	/**
	 * A name that was never set reads as null, which the DAO tests use to mean no filter.
	 */
	private final Map<String, String> queryValues = new HashMap<String, String>();
	private int pageSize;
	private int pageIndex;
	private String sortField;
	/**
	 * False by default, so a username sort in the tests with no direction set pages descending:
	 * cat before bob before ann.
	 */
	private boolean asc;

	public String getQueryValue(String name) {
		return queryValues.get(name);
	}

	public void setQueryValue(String name, String value) {
		queryValues.put(name, value);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}
}
