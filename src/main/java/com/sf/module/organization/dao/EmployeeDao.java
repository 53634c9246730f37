/*
 * Gives Employee entities the generic entity operations of BaseEntityDao and adds nothing.
 */
package com.sf.module.organization.dao;

import com.sf.framework.server.base.dao.BaseEntityDao;
import com.sf.module.organization.domain.Employee;

public class EmployeeDao extends BaseEntityDao<Employee> implements IEmployeeDao {
}
