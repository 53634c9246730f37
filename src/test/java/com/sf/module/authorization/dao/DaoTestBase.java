/*
 * Supplies the shared fixture: entity builders that save and flush, a signed-in user for the DAO
 * code, and native SQL helpers for setup and for checks.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.server.core.context.UserContext;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs each test through the project's wiring in a transaction that is rolled back, with helpers
 * that write rows and flush them, so that the DAOs' native SQL sees them.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
@Transactional
public abstract class DaoTestBase {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * The session bound to the test's transaction, so rows written here are visible to the DAOs
	 * and are rolled back afterwards.
	 */
	protected Session session() {
		return sessionFactory.getCurrentSession();
	}

	protected <T> T saved(T entity) {
		// Saving assigns the sequence id, and the flush then writes the row so that native SQL
		// issued next can see it.
		session().save(entity);
		session().flush();
		return entity;
	}

	protected Department dept(String code) {
		Department dept = new Department();
		dept.setDeptCode(code);
		return saved(dept);
	}

	/**
	 * Saves an employee first, then the user; for ann in D1 the employee is named ann emp, with
	 * code E-ann and department code D1, and the user starts as disable.
	 */
	protected User user(String name, Department dept) {
		Employee emp = new Employee();
		emp.setEmpName(name + " emp");
		emp.setEmpCode("E-" + name);
		emp.setDeptCode(dept.getDeptCode());
		User user = new User();
		user.setUsername(name);
		user.setStatusFlag("disable");
		user.setEmployee(saved(emp));
		user.setDept(dept);
		return saved(user);
	}

	protected Role role(String name) {
		Role role = new Role();
		role.setName(name);
		return saved(role);
	}

	/**
	 * DAO methods in the tests read this context for the acting user, as in paging and in link
	 * stamping.
	 */
	protected void signIn(User user) {
		UserContext.getContext().setCurrentUser(user);
	}

	protected void sql(String sql, Object... params) {
		query(sql, params).executeUpdate();
	}

	/** The first column of each row, as Long. */
	protected Set<Long> ids(String sql, Object... params) {
		// Each row must be a single numeric value, such as an id or a count(1), and duplicates
		// collapse in the set.
		Set<Long> ids = new HashSet<Long>();
		for (Object row : query(sql, params).list()) {
			ids.add(((Number) row).longValue());
		}
		return ids;
	}

	protected static Set<Long> set(Long... ids) {
		return new HashSet<Long>(Arrays.asList(ids));
	}

	protected static Set<Long> idsOf(Collection<?> entities) {
		Set<Long> ids = new HashSet<Long>();
		for (Object entity : entities) {
			// Anything that is not a User is cast to Role, so other entity types fail with
			// ClassCastException.
			ids.add(entity instanceof User ? ((User) entity).getId() : ((Role) entity).getId());
		}
		return ids;
	}

	private Query query(String sql, Object... params) {
		Query query = session().createSQLQuery(sql);
		for (int i = 0; i < params.length; i++) {
			// Parameters bind by zero-based position, in the order given.
			query.setParameter(i, params[i]);
		}
		return query;
	}
}
