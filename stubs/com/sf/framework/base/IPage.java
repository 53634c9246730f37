// Stand-in for the maker's framework, which can't be had here: a page of rows and the total.
package com.sf.framework.base;

import java.util.Collection;

public interface IPage<T> {

	/** The rows of this page; null for a page past the end. */
	Collection<T> getData();

	/** How many rows match in all pages. */
	int getTotal();
}
