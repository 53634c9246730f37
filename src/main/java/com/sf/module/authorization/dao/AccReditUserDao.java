/*
 * Stores accredit-user records and their department and role links, and pages through users by
 * whether they have an accredit record. Id lists arrive as comma-separated strings, and each id is
 * bound to a prepared statement that runs once per id inside a HibernateTemplate callback. For
 * paging, buildQuerySql fills a params list in placeholder order, and findAccreditPageBy binds
 * that list to both a count query and the data query. Table names for that query come from
 * hbMappingHolder, so it must be set before paging.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.base.IPage;
import com.sf.framework.core.Page;
import com.sf.framework.core.exception.DaoException;
import com.sf.framework.server.base.dao.BaseEntityDao;
import com.sf.framework.server.core.context.UserContext;
import com.sf.module.authorization.domain.AccReditUser;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;
import com.sf.module.frameworkimpl.util.HbMappingHolder;
import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.HibernateCallback;

public class AccReditUserDao extends BaseEntityDao<AccReditUser> implements
		IAccReditUserDao {

	@Resource
	private HbMappingHolder hbMappingHolder;
	/***
	 * 保存
	 */
	@Override
	public Long save(AccReditUser entity) throws DaoException {
		// The operate time is filled only when the caller left it unset, so an explicit value is
		// kept.
		if (entity.getOperateTm() == null) {
			entity.setOperateTm(new Date());
		}
		// A missing end time becomes 9999-12-31, the last day an Oracle DATE holds, so
		// findAccreditByUserid's "usedTm >= now" filter always matches the record.
		if (entity.getUsedTm() == null) {
			entity.setUsedTm(new GregorianCalendar(9999, Calendar.DECEMBER, 31).getTime());
		}
		Long id = super.save(entity);
		// Flushing right after the save sends the insert to the database now, so native SQL run
		// later in the same session sees the row.
		getSession().flush();
		return id;
	}

	public void setHbMappingHolder(HbMappingHolder hbMappingHolder) {
		this.hbMappingHolder = hbMappingHolder;
	}

	private String getTableNameOf(Class<?> clz) {
		return hbMappingHolder.getTableName(clz);
	}

	/**
	 * Splits a comma list into longs and skips blank pieces, so " 5, ,7" gives [5, 7]. A
	 * non-numeric piece throws NumberFormatException.
	 */
	private static List<Long> parseIdList(String idStr) {
		List<Long> ids = new ArrayList<Long>();
		for (String id : idStr.split(",")) {
			String trimmed = id.trim();
			if (trimmed.length() != 0) {
				ids.add(Long.valueOf(trimmed));
			}
		}
		return ids;
	}

	/**
	 * For each comma-separated user id, deletes that user's role links, then department links,
	 * then the accredit row, reusing the three statements. Ids are not trimmed, so "1, 2" makes
	 * Long.valueOf(" 2") throw NumberFormatException.
	 */
	public void cancelAccreditUsers(String accreditUserIds) throws Exception {
		super.getHibernateTemplate().execute(new HibernateCallback<Object>() {
			@Override
			public Object doInHibernate(Session session)
					throws HibernateException, SQLException {
				String[] strs = accreditUserIds.split(",");
				String delRoleSQL = "delete from TS_ACCREDIT_ROLE where USER_ID = ?";
				String delDeptSQL = "delete from TS_ACCREDIT_DEPT where USER_ID = ?";
				// This delete is HQL against the mapped entity name and its userId property,
				// unlike the two native deletes above.
				String delUser = "delete from " + entityClass.getName() + " where userId = ?";

				SQLQuery roleQuery = session.createSQLQuery(delRoleSQL);
				SQLQuery deptQuery = session.createSQLQuery(delDeptSQL);
				Query userQuery = session.createQuery(delUser);
				for (int i = 0; i < strs.length; i++) {
					if (strs[i] != null) {
						Long userId = Long.valueOf(strs[i]);
						roleQuery.setLong(0, userId);
						deptQuery.setLong(0, userId);
						userQuery.setLong(0, userId);
						roleQuery.executeUpdate();
						deptQuery.executeUpdate();
						userQuery.executeUpdate();
					}
				}
				return null;
			}
		});
	}

	/**
	 * pageIndex is zero-based. With pageSize 20 and pageIndex 2, rows 40 to 59 are read. If total
	 * is 40 or less, no data query runs and the page carries null data.
	 */
	public IPage<User> findAccreditPageBy(final QueryParam queryParam,
			final boolean isSysMgr) {
		final List<String> params = new ArrayList<String>();
		final String sql = buildQuerySql(queryParam, isSysMgr, params).toString();
		final int pageSize = queryParam.getPageSize();
		final int pageIndex = queryParam.getPageIndex();
		return getHibernateTemplate().execute(
				new HibernateCallback<IPage<User>>() {
					@Override
					public IPage<User> doInHibernate(Session session) {
						// Wrapping the built query as a subquery counts the rows the data query
						// would return, using the same bound params.
						String countSql = "select count(1) from (" + sql + ")";
						SQLQuery countQuery = session.createSQLQuery(countSql);
						for (int i = 0; i < params.size(); i++) {
							countQuery.setString(i, params.get(i));
						}
						Number n = (Number) countQuery.uniqueResult();
						int total = n.intValue();
						int firstIndex = pageSize * pageIndex;

						List<User> data = null;
						if (total > firstIndex) {
							Query query = session.createSQLQuery(sql).addScalar(
									"USER_ID", StandardBasicTypes.LONG);
							for (int i = 0; i < params.size(); i++) {
								query.setString(i, params.get(i));
							}
							query.setFirstResult(firstIndex);
							query.setMaxResults(pageSize);

							@SuppressWarnings("unchecked")
							List<Long> userIds = query.list();
							
							// This criteria has no order clause, so the users come back in the
							// database's order rather than the username order of the id page.
							DetachedCriteria dtCriteria=DetachedCriteria.forClass(User.class);
							dtCriteria.add(Restrictions.in("id", userIds));
							Criteria criteria = dtCriteria.getExecutableCriteria(session);
							data = criteria.list();

						}
						return new Page<User>(data, total, pageSize, pageIndex);
					}

				});
	}

	/**
	 * 构造查询SQL，查询条件的值按占位符顺序加入 params
	 */
	private StringBuffer buildQuerySql(QueryParam queryParam,
			boolean isSysMgr, List<String> params) {
		// Each filter below is added only when its value is non-empty. Each added placeholder
		// appends its value to params in the same order, because the caller binds them by
		// position.
		String username = queryParam.getQueryValue("username");
		String empName = queryParam.getQueryValue("empName");
		String empCode = queryParam.getQueryValue("empCode");
		String deptCode = queryParam.getQueryValue("deptCode");
		String empOfficephone = queryParam.getQueryValue("empOfficephone");
		String isAccreditStr = queryParam.getQueryValue("isAccredit");
		// True for "on", "1" or "true" in any letter case. Anything else, including null, selects
		// users without an accredit row.
		boolean isAccredit = StringUtils.isNotEmpty(isAccreditStr)
				&& ("on".equals(isAccreditStr) || "1".equals(isAccreditStr) || Boolean
						.valueOf(isAccreditStr));
					
		boolean excludeSubSysMgr = !isSysMgr;

		StringBuffer querySql = new StringBuffer();
		String tsAccreditUser = getTableNameOf(AccReditUser.class);
		String tsUser = getTableNameOf(User.class);
		String tmEmployee = getTableNameOf(Employee.class);
		String tmDepartment = getTableNameOf(Department.class);
		// The right join keeps every user that the inner query matches, and accr.user_id is null
		// for users with no accredit row, which is what the isAccredit filter tests.
		querySql.append("select distinct queryResult.user_id as USER_ID, queryResult.username from "
				+ tsAccreditUser + " accr right join ");
		querySql.append("(select dep.dept_id, u.user_id, u.username, emp.emp_name, emp.emp_code, emp.emp_officephone, ");
		querySql.append("dep.dept_code from " + tsUser + " u, " + tmEmployee + " emp, "
				+ tmDepartment + " dep");
		querySql.append(" where u.emp_id = emp.emp_id and emp.dept_code = dep.dept_code");
		// Lists only employees with valid_flg '1' in departments with delete_flg '0'.
		querySql.append(" and emp.valid_flg = '1' and dep.delete_flg = '0' ");
		if (null != username && username.length() != 0) {
			querySql.append(" and u.username = ?");
			params.add(username);
		}
		
		// Users whose status is 'root' are never listed.
		querySql.append(" and u.status <> 'root'");
		
		if (null != empName && empName.length() != 0) {
			querySql.append(" and emp.emp_name like ?");
			// Wrapping the value in % makes this a substring match, so empName "li" matches any
			// name containing "li".
			params.add("%" + empName + "%");
		}
		if (null != empCode && empCode.length() != 0) {
			querySql.append(" and emp.emp_code = ?");
			params.add(empCode);
		}
		if (null != empOfficephone && empOfficephone.length() != 0) {
			querySql.append(" and emp.emp_officephone = ?");
			params.add(empOfficephone);
		}
		if (null != deptCode && deptCode.length() != 0) {
			querySql.append(" and dep.dept_code = ?");
			params.add(deptCode);
		}
		// A non-manager sees only users in departments linked to the current user in
		// ts_accredit_dept. The current user id is appended as text, not as a placeholder, so the
		// params order is unchanged.
		if (!isSysMgr) {
			querySql.append(" and dep.dept_id in(select dept_id from ts_accredit_dept where user_id = ");
			querySql.append(UserContext.getContext().getCurrentUser().getId());
			querySql.append(")");
		}
		querySql.append(" order by u.username");
		querySql.append(") queryResult on queryResult.user_id = accr.user_id where 1 > 0");

		// The current user is excluded from every result.
		querySql.append(" and (queryResult.user_id <> ");
		querySql.append(UserContext.getContext().getCurrentUser().getId());
		querySql.append(")");


		if (isAccredit) {
			querySql.append(" and accr.user_id is not null");
		} else {
			querySql.append(" and accr.user_id is null");
		}
		if (excludeSubSysMgr && isAccredit) {
			// 非系统管理员用户只受其本身委派的用户列表
			querySql.append(" and accr.type_code <> '0'");
		}
		// Pages are drawn from this order, so each user falls on exactly one page.
		querySql.append(" order by queryResult.username, queryResult.user_id");

		return querySql;
	}

	/**
	 * 根据用户的Id（userId），查找其授权信息
	 * 
	 * @param userId
	 * @return AccReditUser
	 */
	public AccReditUser findAccreditByUserid(Long userId) {
		// A row counts only while its usedTm is now or later, so an expired record is treated as
		// absent. If several rows match, the first one returned by the query is used.
		DetachedCriteria criteria = DetachedCriteria
				.forClass(AccReditUser.class);
		criteria.add(Restrictions.eq("userId", userId));
		criteria.add(Restrictions.ge("usedTm", new Date()));
		List<AccReditUser> returnList = this.findBy(criteria);
		if (returnList == null || returnList.size() == 0) {
			return null;
		} else {
			return returnList.get(0);
		}
	}

	/**
	 * 根据用户ID获取其授权部门ID
	 * 
	 * @param userId
	 */
	public List<Long> getAccReditDeptListByUserID(Long userId) {
		// A null id gives null, not an empty list.
		if (userId == null) {
			return null;
		}
		return getHibernateTemplate().execute(
				new HibernateCallback<List<Long>>() {
					public List<Long> doInHibernate(Session session) {
						StringBuffer sqls = new StringBuffer();
						sqls.append("select a.dept_id from ts_accredit_dept a where a.user_id = '");
						sqls.append(userId);
						sqls.append("'");

						// addScalar types dept_id as LONG, so the list holds Long values.
						Query query = session.createSQLQuery(sqls.toString())
								.addScalar("dept_id", StandardBasicTypes.LONG);

						return query.list();
					}
				});
	}

	/**
	 * Inserts one ts_accredit_dept row per non-blank trimmed id, without checking for existing
	 * links. A null userId or deptIdStr does nothing.
	 */
	public void saveAccreditUserDepts(final Long userId,
			final String deptIdStr) throws Exception {
		if (userId == null || deptIdStr == null) {
			return;
		}
		final String[] synDeptIdList = deptIdStr.split(",");
		// A string of only commas such as ",," splits to an empty array and returns here. An empty
		// string splits to one blank element instead, which the loop skips.
		if (synDeptIdList == null || synDeptIdList.length == 0) {
			return;
		}
		getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session) {
				String sql = "insert into ts_accredit_dept(dept_id, user_id) values(?, ?)";
				Query query = session.createSQLQuery(sql);
				for (int i = 0; i < synDeptIdList.length; i++) {
					if (synDeptIdList[i] != null
							&& !"".equals(synDeptIdList[i].trim())) {
						query.setLong(0, Long.valueOf(synDeptIdList[i].trim()));
						query.setLong(1, userId);
						query.executeUpdate();
					}
				}
				return null;
			}
		});

	}

	/**
	 * 取得将要与用户建立关联的部门列表中新增的数据
	 * 
	 * @param deptIdStr
	 *            逗号分隔的部门ID
	 * @param userId
	 * @return List<String>(传递参数异常时返回为null)
	 */
	private List<String> getSynNotExistDeptIds(final String deptIdStr,
			final Long userId) throws Exception {
		// Returns the trimmed ids in deptIdStr that have no link to the user yet. For example, an
		// existing link {3} and input "3,4" give ["4"]. A repeated input such as "4,4" returns "4"
		// twice.
		if (userId == null || deptIdStr == null) {
			return null;
		}
		final String[] deptIdStrs = deptIdStr.split(",");
		if (deptIdStrs == null || deptIdStrs.length == 0) {
			return null;
		}
		return getHibernateTemplate().execute(new HibernateCallback<List<String>>() {
			public List<String> doInHibernate(Session session) {
				StringBuffer sqls = new StringBuffer();
				sqls.append("select dept_id from ts_accredit_dept where user_id = ");
				sqls.append(userId);
				Query query = session.createSQLQuery(sqls.toString())
						.addScalar("dept_id", StandardBasicTypes.LONG);
				List<Long> tempList = query.list();
				List<String> returnList = new ArrayList<String>();

				for (int i = 0; i < deptIdStrs.length; i++) {
					if (deptIdStrs[i] != null
							&& !"".equals(deptIdStrs[i].trim())) {
						// Ids are compared as Long against the LONG-typed list, so "03" matches an
						// existing 3.
						if (!tempList.contains(Long.valueOf(deptIdStrs[i].trim()))) {
							returnList.add(deptIdStrs[i].trim());
						}
					}
				}
				return returnList;
			}
		});
	}

	/**
	 * The new ids are computed before anything is deleted. So an id named in both strings that was
	 * already linked is deleted and not re-inserted: existing 3, deptIdStr "3" and noDeptIdStr "3"
	 * leave 3 unlinked.
	 */
	public void saveAccreditUserDepts(final Long userId,
			final String deptIdStr, final String noDeptIdStr) throws Exception {
		if (userId == null) {
			return;
		}

		// This is null when deptIdStr is null; in that case the callback returns at its deptIdStr
		// check before reading it.
		final List<String> synDeptIdList = getSynNotExistDeptIds(deptIdStr,
				userId);

		final List<Long> noDeptIds = new ArrayList<Long>();
		if (noDeptIdStr != null && !"".equals(noDeptIdStr)) {
			noDeptIds.addAll(parseIdList(noDeptIdStr));
		}
		getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session) {
				if (!noDeptIds.isEmpty()) {
					Query deleteQry = session.createSQLQuery(
							"delete ts_accredit_dept where user_id = ? and dept_id = ?");
					for (Long deptId : noDeptIds) {
						deleteQry.setLong(0, userId);
						deleteQry.setLong(1, deptId);
						deleteQry.executeUpdate();
					}
				}
				if (deptIdStr == null || deptIdStr.trim().equals("")) {
					return null;
				} else {
					//新增加的关联部门
					String insertSql = "insert into ts_accredit_dept(user_id, dept_id) values(?, ?)";
					Query query = session.createSQLQuery(insertSql);
					for (int i = 0; i < synDeptIdList.size(); i++) {
						if (synDeptIdList.get(i) != null
								&& !"".equals(synDeptIdList.get(i).trim())) {
							query.setLong(0, userId);
							query.setLong(1, Long
									.valueOf(synDeptIdList.get(i)));
							query.executeUpdate();
						}
					}
					return null;
				}
			}
		});
	}

	/**
	 * Unlinks the roles in noRoleIdStr first, then inserts every non-blank id in roleIdStr without
	 * checking existing links.
	 */
	public void saveAccreditUserRoles(final Long userId,
			final String roleIdStr, final String noRoleIdStr) throws Exception {
		if (userId == null) {
			return;
		}
		final List<Long> delRoleIds = new ArrayList<Long>();
		if (noRoleIdStr != null && !"".equals(noRoleIdStr.trim())) {
			delRoleIds.addAll(parseIdList(noRoleIdStr));
		}
		getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session) {
				// 删除不存在的角色
				if (!delRoleIds.isEmpty()) {
					Query deleteQry = session.createSQLQuery(
							"delete ts_accredit_role where user_id = ? and role_id = ?");
					for (Long roleId : delRoleIds) {
						deleteQry.setLong(0, userId);
						deleteQry.setLong(1, roleId);
						deleteQry.executeUpdate();
					}
				}

				// 保存新增加的角色
				if (roleIdStr != null && roleIdStr.length() > 0) {
					String insertSql = "insert into ts_accredit_role(role_id, user_id) values(?, ?)";
					Query insertQry = session.createSQLQuery(insertSql);

					String[] roleIds = roleIdStr.split(",");
					if (null != roleIds && roleIds.length > 0) {
						for (String roleId : roleIds) {
							if (roleId == null || "".equals(roleId.trim())) {
								continue;
							}
							insertQry.setLong(0, Long.valueOf(roleId.trim()));
							insertQry.setLong(1, userId);
							insertQry.executeUpdate();
						}
					}
				}
				return null;
			}
		});
	}

	@Override
	public void updateUserStatus(final String accreditUserIds)
			throws Exception {
		if (accreditUserIds == null || "".equals(accreditUserIds)) {
			return;
		}
		// Sets statusFlag to 'enable' through HQL for each non-empty id. Ids are not trimmed, so
		// "1, 2" throws NumberFormatException on " 2".
		final String[] strs = accreditUserIds.split(",");
		if (strs == null || strs.length == 0) {
			return;
		}
		getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session) {
				StringBuffer updateSqls = new StringBuffer();
				updateSqls.append("update " + User.class.getName() + " set statusFlag = 'enable'");
				updateSqls.append(" where id = ?");
				Query query = session.createQuery(updateSqls.toString());

				for (String userIdStr : strs) {
					if (userIdStr == null || "".equals(userIdStr)) {
						continue;
					}
					query.setLong(0, Long.valueOf(userIdStr));
					query.executeUpdate();
				}
				return null;
			}
		});

	}
}
