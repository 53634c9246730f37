// Stand-in for the maker's framework, which can't be had here.
package com.sf.framework.core.exception;

public class DaoException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
