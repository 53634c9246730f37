package com.sf.module.frameworkimpl.util;

import org.hibernate.SessionFactory;
import org.hibernate.persister.entity.AbstractEntityPersister;

/** Reads table names from the Hibernate mappings, so native SQL follows them. */
public class HbMappingHolder {

	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/** The table that the Hibernate mapping gives the class. */
	public String getTableName(Class<?> clz) {
		return ((AbstractEntityPersister) sessionFactory.getClassMetadata(clz)).getTableName();
	}
}
