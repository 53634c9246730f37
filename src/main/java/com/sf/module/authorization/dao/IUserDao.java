/*
 * Declares user lookups, paged searches and the writes that maintain a user's department and role
 * links. The tests expect paged searches to narrow to the signed-in user's accredited departments
 * unless the caller is a system manager.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.base.IPage;
import com.sf.framework.core.exception.DaoException;
import com.sf.framework.server.base.dao.IEntityDao;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Data access for users and their department and role links. Id lists are passed as
 * comma-separated strings.
 */
public interface IUserDao extends IEntityDao<User>
{
	public void deleUsers(String userIds) throws Exception;

	/**
	 * The tests expect the department inheritance flag as a string, and an empty string when the
	 * user has no department link or the input is empty.
	 */
	public String findCheckModel(String userIdStr) throws Exception;

	public List<Long> findUsersHasRole(Long roleId);

	public List<Long> findUserAccreditRoles(User user);

	public List<Long> findUserAccreditdepts(Long userId);

	public User findUserByName(String username);

	public List<Long> findUserHasdepts(Long userId);

	public void modUserPassword(Long selectUserId, String modPassword, String userName) throws Exception;

	public List<User> queryUserByCodeAndDept(String username, String empName, String empCode, String deptCode);

	public IPage<User> findUserPageBy(QueryParam queryParam, boolean isSysMgr);

	public IPage<User> findPageBy(DetachedCriteria detachedCriteria, int pageSize, int pageIndex, String sortField, boolean isAsc) throws DaoException;

	/**
	 * Links the ids in deptIdStr, unlinks those in noDeptIdStr and sets the inheritance flag on
	 * the user's links; the tests expect no duplicate rows.
	 */
	public void saveDeptSync(User user, String deptIdStr, String noDeptIdStr, String isIncludeChild) throws Exception;

	public void saveExternalUser(User saveUser, boolean selectUserFlag) throws Exception;

	public void saveUser(User saveUser) throws Exception;

	public void saveUserForDepts(String deptIdStr, User saveUser, String inheritedFlg) throws Exception;

	public void saveUserForOwnDepts(User saveUser, String inheritedFlg);

	public void saveUserForRoles(List<Role> roles, User saveUser) throws Exception;

	/**
	 * A leading comma in synRoleIds is tolerated.
	 */
	public void saveUserRole(User user, String synRoleIds, String noRoleIdStr);

	/**
	 * The tests expect a null dataRightFlg to leave the stored flag as it was, while the status
	 * still changes.
	 */
	public void saveUserStatusAndDataRightFlg(User user, String dataRightFlg, String userStatus) throws Exception;

	public List<Long> getUserDepartmentIds(long userId);

	public List<Long> getUserRoleIds(long userId);
}
