// Stand-in for the maker's framework, which can't be had here: the generic DAO over Spring's
// HibernateDaoSupport, for the entity class named by the subclass's type argument.
package com.sf.framework.server.base.dao;

import com.sf.framework.core.exception.DaoException;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class BaseEntityDao<T> extends HibernateDaoSupport implements IEntityDao<T> {

	protected final Log log = LogFactory.getLog(getClass());

	protected Class<T> entityClass;

	@SuppressWarnings("unchecked")
	public BaseEntityDao() {
		entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Long save(T entity) throws DaoException {
		return (Long) getHibernateTemplate().save(entity);
	}

	public T load(Long id) {
		return getHibernateTemplate().get(entityClass, id);
	}

	public List<T> findAll() {
		return getHibernateTemplate().loadAll(entityClass);
	}

	@SuppressWarnings("unchecked")
	public List<T> findBy(DetachedCriteria criteria) {
		return (List<T>) getHibernateTemplate().findByCriteria(criteria);
	}

	/**
	 * Counts the criteria's rows, then leaves the criteria as it was, ready for the page query.
	 */
	protected Integer getCachedCount(Criteria criteria, int pageIndex) {
		Number count = (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
		criteria.setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY);
		return count.intValue();
	}
}
