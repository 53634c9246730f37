/*
 * Sets up the Spring wiring from applicationContext.xml, takes the user and role DAOs, the session
 * factory and the transaction manager from it, and runs one transaction. Inside it a department, a
 * user with a new employee and a role are saved, and the user is linked to both. The data is then
 * read back and printed. The thread's current user is set after the user is saved and before the
 * role and linking calls.
 */
package com.sf.module.authorization.example;

import com.sf.framework.server.core.context.UserContext;
import com.sf.module.authorization.dao.IRoleDao;
import com.sf.module.authorization.dao.IUserDao;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.util.Collections;

import org.hibernate.SessionFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The caller's part: load the wiring, sign a user in, and run DAO calls in a transaction.
 */
public class SecurityExample {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		final IUserDao userDao = context.getBean(IUserDao.class);
		final IRoleDao roleDao = context.getBean(IRoleDao.class);
		final SessionFactory sessionFactory = context.getBean(SessionFactory.class);
		// The Hibernate transaction manager binds a session to this thread, so getCurrentSession
		// below works inside the callback.
		new TransactionTemplate(context.getBean(HibernateTransactionManager.class)).execute(status -> {
			Department dept = new Department();
			dept.setDeptCode("D100");
			// The department is saved first so that it has an id for saveUserForDepts.
			sessionFactory.getCurrentSession().save(dept);

			Employee emp = new Employee();
			emp.setEmpName("Li Lei");
			emp.setEmpCode("E100");
			emp.setDeptCode("D100");
			User user = new User();
			user.setUsername("lilei");
			user.setStatusFlag("enable");
			user.setEmployee(emp);
			user.setDept(dept);
			try {
				// a new employee comes with the user; the sign-in would set the current user
				userDao.saveExternalUser(user, false);
				UserContext.getContext().setCurrentUser(user);

				Role role = new Role();
				role.setName("auditor");
				roleDao.save(role);
				userDao.saveUserForDepts(String.valueOf(dept.getId()), user, "0");
				userDao.saveUserForRoles(Collections.singletonList(role), user);
			} catch (Exception e) {
				// Wraps the checked exceptions as unchecked; TransactionTemplate then rolls the
				// whole transaction back.
				throw new IllegalStateException(e);
			}

			User found = userDao.findUserByName("lilei");
			System.out.println("user " + found.getUsername() + " (" + found.getEmployee().getEmpName() + ", "
					+ found.getDept().getDeptCode() + ")");
			System.out.println("departments " + userDao.getUserDepartmentIds(found.getId()));
			System.out.println("roles " + userDao.getUserRoleIds(found.getId()));
			// get(0) throws when the list is empty.
			System.out.println("role names " + roleDao.findRolesByName("audit").get(0).getName());
			return null;
		});
		// Runs only after the transaction has committed.
		context.close();
	}
}
