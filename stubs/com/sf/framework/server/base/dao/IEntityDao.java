// Stand-in for the maker's framework, which can't be had here.
package com.sf.framework.server.base.dao;

import com.sf.framework.core.exception.DaoException;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface IEntityDao<T> {

	Long save(T entity) throws DaoException;

	/** The entity with that id, or null when there is none. */
	T load(Long id);

	List<T> findAll();

	List<T> findBy(DetachedCriteria criteria);
}
