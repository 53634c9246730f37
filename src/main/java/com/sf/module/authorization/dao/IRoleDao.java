/*
 * Declares role queries and the writes that link roles to modules and users; the tests expect
 * module link changes to be stamped with the signed-in user.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.server.base.dao.IEntityDao;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;

import java.util.List;
import java.util.Set;

/**
 * Data access for roles and their module, user and accredit links.
 */
public interface IRoleDao extends IEntityDao<Role>
{
	public void delRoleModules(long synRoleId) throws Exception;

	public List<Long[]> getAllRoleModuleIds();

	public List<Role> findRolesByName(String roleName);

	public List<Long> findRoleIdsByName(String roleName);

	public List<Long> findRoleModuleIds(Long roleId);

	public void updateRoleModules(Long roleId, Set<Long> addModuleIds, Set<Long> deleteModuleIds) throws Exception;

	public boolean isRoleInUse(Long roleId);

	/**
	 * Ids arrive as strings; the tests expect true to add the role to each listed user and false
	 * to remove it.
	 */
	public boolean saveUserRoles(String roleId, String userIds, boolean isSelected);

	public List<Role> findUserAccreditRoles(User user, String roleName);
}
