/*
 * Declares Employee data access with only the generic entity operations.
 */
package com.sf.module.organization.dao;

import com.sf.framework.server.base.dao.IEntityDao;
import com.sf.module.organization.domain.Employee;

public interface IEmployeeDao extends IEntityDao<Employee> {
}
