package com.sf.module.authorization.dao;

import com.sf.framework.base.IPage;
import com.sf.framework.server.base.dao.IEntityDao;
import com.sf.module.authorization.domain.AccReditUser;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;

import java.util.List;

/**
 * Data access for accredit records and their department and role links. Id lists are passed as
 * comma-separated strings.
 */
public interface IAccReditUserDao extends IEntityDao<AccReditUser>
{
	/**
	 * 取消一个或多个授权用户的授权
	 * @param accreditUserIds, 多个授权用户ID之间通过逗号分隔
	 */
	public void cancelAccreditUsers(String accreditUserIds) throws Exception;
	
	/**
	 * 根据用户的Id（userId），查找其授权信息
	 * @param userId
	 * @return AccReditUser
	 */
	public AccReditUser findAccreditByUserid(Long userId);
	
	/**
	 * 为授权用户保存机构，执行的SQL语句如下：<br>
	 * INSERT TS_ACCREDIT_DEPT(DEPT_ID, USER_ID) VALUES(?, ?);
	 */
	public void saveAccreditUserDepts(Long userId, String deptIdStr) throws Exception;
	
	/**
	 * deptIdStr holds department ids to link, and only ids not yet linked are inserted.
	 * noDeptIdStr holds ids to unlink, and these are removed before the inserts.
	 */
	public void saveAccreditUserDepts(Long userId, String deptIdStr, String noDeptIdStr) throws Exception;
	
	/**
	 * 为授权用户保存角色，执行的SQL语句组成如下：<br>
	 * 1) DELETE TS_ACCREDIT_ROLE WHERE USER_ID = ? AND ROLE_ID = ?; <br>
	 * 2) INSERT TS_ACCREDIT_ROLE(ROLE_ID, USER_ID) VALUES(?, ?);
	 */
	public void saveAccreditUserRoles(Long userId, String roleIdStr, String noRoleIdStr) throws Exception;
	
	/**
	 * 根据用户ID获取其授权部门ID
	 * @param userId
	 * @return List<Long>
	 */
	public List<Long> getAccReditDeptListByUserID(Long userId);
	
	/**
	 * 将一个或多个用户的状态更新为启用
	 * @param accreditUserIds, 多个用户ID之间通过逗号分隔
	 */
	public void updateUserStatus(String accreditUserIds) throws Exception;
	
	/**
	 * 分页查询授权用户列表（非系统管理员仅限其授权部门内的用户）
	 * @param queryParam
	 * @param isSysMgr
	 */
	public IPage<User> findAccreditPageBy(QueryParam queryParam, boolean isSysMgr);
	

}
