/*
 * Reads and writes users and the rows linking them to departments, roles and accredited
 * departments, using Hibernate entity operations and Criteria for users and native SQL inside
 * HibernateTemplate callbacks for the link tables. Table names for the user and department
 * entities come from the mapping holder, while link tables are named literally in the SQL. Paging
 * builds a DetachedCriteria from query parameters in generateCriteria and binds it to a session in
 * findPageBy. Department sync first computes the ids not yet linked, then deletes, inserts and
 * re-flags rows in that order. The SQL uses Oracle syntax (sysdate, to_number, connect by).
 */
package com.sf.module.authorization.dao;

import com.sf.framework.base.IPage;
import com.sf.framework.core.Page;
import com.sf.framework.core.exception.DaoException;
import com.sf.framework.core.service.impl.Md5Encoder;
import com.sf.framework.server.base.dao.BaseEntityDao;
import com.sf.framework.server.core.context.UserContext;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;
import com.sf.module.frameworkimpl.util.HbMappingHolder;
import com.sf.module.organization.dao.IEmployeeDao;
import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.HibernateCallback;

public class UserDao extends BaseEntityDao<User> implements IUserDao {

	/**
	 * Set only through setEmployeeDao; saveEmpSync needs it to persist a new employee before the
	 * user that points to it.
	 */
	private IEmployeeDao employeeDao;

	/**
	 * getTableNameOf reads this holder, so it must be set before any method that builds SQL with
	 * the user or department table name.
	 */
	@Resource
	private HbMappingHolder hbMappingHolder;
	public void setHbMappingHolder(HbMappingHolder hbMappingHolder) {
		this.hbMappingHolder = hbMappingHolder;
	}
	private String getTableNameOf(Class<?> clz) {
		return hbMappingHolder.getTableName(clz);
	}

	/**
	 * Splits on commas, trims each part and skips blanks, e.g. " 3, ,7," gives [3, 7] and "" gives
	 * an empty list; a non-numeric part throws NumberFormatException.
	 */
	private static List<Long> parseIdList(String ids) {
		List<Long> result = new ArrayList<Long>();
		for (String part : ids.split(",")) {
			String trimmed = part.trim();
			if (trimmed.length() > 0) {
				result.add(Long.valueOf(trimmed));
			}
		}
		return result;
	}

	/**
	 * The ids are parsed before the callback, so a malformed id throws before any delete runs;
	 * department and role links are removed before the user rows themselves.
	 */
	public void deleUsers(final String userIds) throws Exception {
		final List<Long> userIdList = parseIdList(userIds);
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				StringBuilder delSQL = new StringBuilder();
				delSQL.append("delete from ts_user_dept where user_id in (:userIds)");
				Query query = session.createSQLQuery(delSQL.toString());
				query.setParameterList("userIds", userIdList);
				query.executeUpdate();
				delSQL = new StringBuilder();
				delSQL.append("delete from ts_user_role where user_id in (:userIds)");
				query = session.createSQLQuery(delSQL.toString());
				query.setParameterList("userIds", userIdList);
				query.executeUpdate();
				delSQL = new StringBuilder();
				delSQL.append("delete from ").append(getTableNameOf(User.class)).append(" where user_id in (:userIds)");
				query = session.createSQLQuery(delSQL.toString());
				query.setParameterList("userIds", userIdList);
				query.executeUpdate();
				return null;
			}

		});
	}

	/**
	 * Returns the inherited flag of the first TS_USER_DEPT row found as text, or "" when the id is
	 * empty or the user has no rows; with several rows, only one is read, in no set order.
	 */
	public String findCheckModel(String userIdStr) throws Exception {
		if (userIdStr == null || "".equals(userIdStr)) {
			return "";
		}
		StringBuffer sqls = new StringBuffer();
		sqls.append("select inherited_flg from TS_USER_DEPT ");
		sqls.append(" where user_id = ?");

		final String sSql = sqls.toString();
		return getHibernateTemplate().execute(new HibernateCallback<String>() {
			public String doInHibernate(Session session) {

				Query query = session.createSQLQuery(sSql).addScalar("inherited_flg", StandardBasicTypes.LONG);
				query.setString(0, userIdStr);
				List<Long> list = query.list();
				if (list.size() > 0) {
					return list.get(0).toString();
				} else {
					return "";
				}
			}
		});
	}

	/**
	 * Returns the ids of users linked to the role in TS_USER_ROLE; an empty list when none.
	 */
	public List<Long> findUsersHasRole(final Long roleId) {
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {
			public List<Long> doInHibernate(Session session) {

				Query query = session.createSQLQuery("select USER_ID from TS_USER_ROLE where ROLE_ID = " + roleId).addScalar("USER_ID", StandardBasicTypes.LONG);
				return query.list();
			}
		});

	}

	/**
	 * Reads the role ids the user may grant from ts_accredit_role, keyed by the user's id.
	 */
	public List<Long> findUserAccreditRoles(final User user) {
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {
			public List<Long> doInHibernate(Session session) {

				String sql = "select role_id from ts_accredit_role  where user_id = " + user.getId();
				Query query = session.createSQLQuery(sql).addScalar("role_id", StandardBasicTypes.LONG);
				return query.list();
			}
		});
	}

	// 查找用户授权部门id
	public List<Long> findUserAccreditdepts(final Long userId) {
		// DEPT_ID is cast with to_number so the column maps to the LONG scalar declared below.
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {

			public List<Long> doInHibernate(Session session) {
				StringBuffer sqls = new StringBuffer();
				sqls.append("select to_number(DEPT_ID) as DEPT_ID from TS_ACCREDIT_DEPT where USER_ID =");
				sqls.append(userId);

				Query query = session.createSQLQuery(sqls.toString()).addScalar("DEPT_ID", StandardBasicTypes.LONG);
				return query.list();
			}
		});
	}

	/**
	 * Exact username match; returns the first match if several exist, null if none, and logs
	 * elapsed nanoseconds only at debug level.
	 */
	public User findUserByName(final String username) {

		long start = System.nanoTime();
		User user = (User) getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session) {
				Criteria cr = session.createCriteria(User.class);
				cr.add(Restrictions.eq("username", username));
				List list = cr.list();
				if (list != null && list.size() > 0) {
					return list.get(0);
				} else {
					return null;
				}
			}
		});

		if (log.isDebugEnabled()) {
			log.debug("[profile]UserDao:" + new DecimalFormat("###,##0").format(System.nanoTime() - start) + " ns");
		}
		return user;
	}

	/**
	 * Reads departments the user belongs to (TS_USER_DEPT), as opposed to the accredited ones read
	 * by findUserAccreditdepts.
	 */
	public List<Long> findUserHasdepts(final Long userId) {
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {
			public List<Long> doInHibernate(Session session) {

				StringBuffer sqls = new StringBuffer();
				sqls.append("select to_number(DEPT_ID) as DEPT_ID from TS_USER_DEPT where USER_ID = ");
				sqls.append(userId);
				Query query = session.createSQLQuery(sqls.toString()).addScalar("DEPT_ID", StandardBasicTypes.LONG);
				return query.list();
			}
		});
	}

	/**
	 * Returns silently when any argument is null or an empty string. The stored value is the MD5
	 * of the username followed by the new password, e.g. "amy" and "pw1" encode "amypw1". The
	 * write happens only when load returns a user.
	 */
	public void modUserPassword(Long selectUserId, String modPassword, String userName) throws Exception {
		if (modPassword == null || selectUserId == null || userName == null || "".equals(modPassword) || "".equals(selectUserId) || "".equals(userName)) {
			return;
		}
		User user = load(selectUserId);
		if (user != null) {
			long start = System.nanoTime();
			String password = new Md5Encoder().encode(userName + modPassword);
			saveUserSync(selectUserId, "password", password);
			if (log.isDebugEnabled()) {
				log.debug("[profile]UserDao : modUserPassword user_id is  " + user.getId() + "   " + new DecimalFormat("###,##0").format(System.nanoTime() - start) + " ns");
			}
		}
	}

	/**
	 * The createAlias calls are inner joins, so users without an employee or department never
	 * appear. Each non-empty trimmed value is used as a case-insensitive LIKE pattern, so it
	 * matches the whole value unless the caller includes wildcards.
	 */
	public List<User> queryUserByCodeAndDept(final String username, final String empName, final String empCode, final String deptCode) {

		List<User> users = getHibernateTemplate().execute(new HibernateCallback<List<User>>() {
			public List<User> doInHibernate(Session session) {

				Criteria cr = session.createCriteria(User.class).createAlias("employee", "emp").createAlias("dept", "dt");
				if (null != username && username.length() != 0) {
					cr.add(Restrictions.ilike("username", username.trim()));
				}
				if (null != empName && empName.length() != 0) {
					cr.add(Restrictions.ilike("emp.empName", empName.trim()));

				}
				if (null != empCode && empCode.length() != 0) {
					cr.add(Restrictions.ilike("emp.empCode", empCode.trim()));

				}
				if (null != deptCode && deptCode.length() != 0) {
					cr.add(Restrictions.ilike("dt.deptCode", deptCode.trim()));

				}
				return cr.list();
			}

		});
		// deptId is copied from the joined department; the inner join above guarantees getDept()
		// is present for each result.
		for (User user : users) {
			user.setDeptId(user.getDept().getId());
		}
		return users;
	}

	/**
	 * The criteria start with ROOT_ENTITY for counting; findPageBy switches to
	 * DISTINCT_ROOT_ENTITY before fetching rows.
	 */
	@SuppressWarnings("unchecked")
	public IPage<User> findUserPageBy(QueryParam queryParam, boolean isSysMgr) {

		DetachedCriteria criteria = generateCriteria(queryParam, isSysMgr);
		criteria.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
		return findPageBy(criteria, queryParam.getPageSize(), queryParam.getPageIndex(), queryParam.getSortField(), queryParam.isAsc());
	}

	/**
	 * The total comes from getCachedCount before any ordering or row limits are added, so it
	 * counts all matches rather than one page.
	 */
	public IPage<User> findPageBy(final DetachedCriteria detachedCriteria, final int pageSize, final int pageIndex, final String sortField, final boolean isAsc) throws DaoException {

		return getHibernateTemplate().execute(new HibernateCallback<IPage<User>>() {
			public IPage<User> doInHibernate(Session session) throws HibernateException {
				Criteria criteria = detachedCriteria.getExecutableCriteria(session);
				Integer total = getCachedCount(criteria,pageIndex);
				criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
				if (StringUtils.isNotEmpty(sortField)) {
					criteria.addOrder(isAsc ? Order.asc(sortField) : Order.desc(sortField));
				} else {
					criteria.addOrder(Order.asc("username"));
				}
				// Zero-based paging: pageSize 20 and pageIndex 2 fetch rows 40 to 59.
				criteria.setFirstResult(pageSize * pageIndex);
				criteria.setMaxResults(pageSize);
				Collection<User> data = criteria.list();
				return new Page<User>(data, total, pageSize, pageIndex);
			}
		});
	}

	/**
	 * Each filter is added only when its parameter is non-empty; empName uses a case-insensitive
	 * LIKE, the other fields exact equality. Any exception, including a non-numeric roleId, is
	 * rethrown as a RuntimeException.
	 */
	private DetachedCriteria generateCriteria(QueryParam queryParam, boolean isSysMgr) {

		DetachedCriteria criteria = DetachedCriteria.forClass(User.class).createAlias("employee", "emp").createAlias("dept", "dt");
		try {
			String queryValue = null;
			queryValue = queryParam.getQueryValue("username");
			if (StringUtils.isNotEmpty(queryValue)) {
				criteria.add(Restrictions.eq("username", queryValue));
			}
			queryValue = queryParam.getQueryValue("statusFlag");
			if (StringUtils.isNotEmpty(queryValue)) {
				criteria.add(Restrictions.eq("statusFlag", queryValue));
			}
			queryValue = queryParam.getQueryValue("deptCode");
			if (StringUtils.isNotEmpty(queryValue)) {
				criteria.add(Restrictions.eq("dt.deptCode", queryValue));
			}
			queryValue = queryParam.getQueryValue("empName");
			if (StringUtils.isNotEmpty(queryValue)) {
				criteria.add(Restrictions.ilike("emp.empName", queryValue));
			}
			queryValue = queryParam.getQueryValue("empCode");
			if (StringUtils.isNotEmpty(queryValue)) {
				criteria.add(Restrictions.eq("emp.empCode", queryValue));
			}
			queryValue = queryParam.getQueryValue("roleId");
			if (StringUtils.isNotEmpty(queryValue)) {
				String roleRelated = queryParam.getQueryValue("roleRelated");
				// roleRelated "on", "1" or "true" in any case keeps users holding the role; any
				// other value, including absent, keeps users lacking it. {alias} is replaced by
				// the root user table alias.
				if (StringUtils.isNotEmpty(queryValue) && ("on".equals(roleRelated) || "1".equals(roleRelated) || Boolean.valueOf(roleRelated))) {
					criteria.add(Restrictions.sqlRestriction("exists(select 1 from ts_user_role where user_id = {alias}.user_id and role_id = ?)", Long.parseLong(queryValue), StandardBasicTypes.LONG));
				} else {
					criteria.add(Restrictions.sqlRestriction("not exists(select 1 from ts_user_role where user_id = {alias}.user_id and role_id = ?)", Long.parseLong(queryValue), StandardBasicTypes.LONG));
				}
			}
			queryValue = queryParam.getQueryValue("self");
			// Unless self is "true", the current user is left out of the results.
			if (!StringUtils.isNotEmpty(queryValue) || !Boolean.valueOf(queryValue)) {
				criteria.add(Restrictions.ne("id", UserContext.getContext().getCurrentUser().getId()));
			}
			if (!isSysMgr) {
				// Users who are not system managers see only users in departments listed for them
				// in ts_accredit_dept.
				criteria.add(Restrictions.sqlRestriction("{alias}.dept_id in(select dept_id from ts_accredit_dept where user_id = ?)", UserContext.getContext().getCurrentUser().getId(), StandardBasicTypes.LONG));
			}
			return criteria;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the entries of the comma list that the user is not yet linked to, or null when the
	 * user or list is null. Example: existing links [1, 2] and "1,3, ,4" give ["3", "4"]. Blank
	 * entries are skipped, but an entry with surrounding spaces fails Long.valueOf.
	 */
	private List<String> getSynNotExistDeptIds(final String deptIdStr, final User user) throws Exception {
		if (null == user || null == deptIdStr) {
			return null;
		}

		final Long userId = user.getId();
		
		return getHibernateTemplate().execute(new HibernateCallback<List<String>>() {

			public List<String> doInHibernate(Session session) {
				StringBuffer sqls = new StringBuffer();
				sqls.append("select dept_id from ts_user_dept where user_id = '");
				sqls.append(userId);
				sqls.append("'");

				Query query = session.createSQLQuery(sqls.toString()).addScalar("dept_id", StandardBasicTypes.LONG);
				List<Long> tempList = query.list();
				List<String> returnList = new ArrayList<String>();

				String[] deptIdStrs = deptIdStr.split(",");
				for (int i = 0; i < deptIdStrs.length; i++) {
					if (deptIdStrs[i] != null && !"".equals(deptIdStrs[i].trim()) && !tempList.contains(Long.valueOf(deptIdStrs[i]))) {
						returnList.add(deptIdStrs[i]);
					}
				}
				return returnList;
			}

		});

	}

	/**
	 * Runs as two HibernateTemplate calls: the missing ids are computed first, then deletes,
	 * inserts and the flag update run in one callback. isIncludeChild is parsed before any write,
	 * so a non-numeric value throws with nothing changed.
	 */
	public void saveDeptSync(final User user, final String deptIdStr, final String noDeptIdStr, final String isIncludeChild) throws Exception {
		
		final List<String> synDeptIdList = getSynNotExistDeptIds(deptIdStr, user);
		final Long editCheckModelLong = Long.valueOf(isIncludeChild);
			getHibernateTemplate().execute(new HibernateCallback<Object>() {
	
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					if (null != noDeptIdStr && !"".equals(noDeptIdStr)) {
						List<Long> noDeptIds = parseIdList(noDeptIdStr);
						if (!noDeptIds.isEmpty()) {
							StringBuffer sqls = new StringBuffer();
							sqls.append("delete from ts_user_dept where user_id = ");
							sqls.append(user.getId());
		
							// Oracle accepts at most 1000 items in one IN list, so the ids are
							// split into OR-ed lists. Example: 2500 ids give chunkCount 3 and
							// "dept_id in (:deptIds0) or ... (:deptIds2)" bound to items 0-999,
							// 1000-1999 and 2000-2499.
							int chunkSize = 1000;
							int chunkCount = (noDeptIds.size() + chunkSize - 1) / chunkSize;
							String sqlstr = " and ( ";
							for (int j = 0; j < chunkCount; j++) {
								if (j != 0) {
									sqlstr = sqlstr + " or ";
								}
								sqlstr = sqlstr + "dept_id in (:deptIds" + j + ")";
							}
							sqlstr = sqlstr + " )";
		
							sqls.append(sqlstr);
							SQLQuery delete = session.createSQLQuery(sqls.toString());
							for (int j = 0; j < chunkCount; j++) {
								int from = j * chunkSize;
								int to = Math.min(from + chunkSize, noDeptIds.size());
								// subList is copied into its own list so each bound parameter
								// holds only its chunk.
								delete.setParameterList("deptIds" + j, new ArrayList<Long>(noDeptIds.subList(from, to)));
							}
							delete.executeUpdate();
						}
					}
	
					// synDeptIdList is null only when deptIdStr or the user is null, which this
					// check and the earlier user.getId() call rule out before the loop reads it.
					if (null != deptIdStr && null != user.getId() && !deptIdStr.trim().equals("")){
						String insertSQL = "insert into ts_user_dept(dept_id,user_id,inherited_flg) values(?,?,?)";
						SQLQuery insertQry = session.createSQLQuery(insertSQL);
						for (int i = 0; i < synDeptIdList.size(); i++) {
							insertQry.setLong(0, Long.valueOf(synDeptIdList.get(i)));
							insertQry.setLong(1, user.getId());
							insertQry.setLong(2, editCheckModelLong);
							insertQry.executeUpdate();
						}
					}
					
					// Re-flags every remaining row of the user, including links kept from before,
					// so all of them carry the new inherited flag.
					StringBuffer sqls = new StringBuffer();
					sqls.append("update ts_user_dept set inherited_flg = ");
					sqls.append(editCheckModelLong);
					sqls.append(" where inherited_flg <> ");
					sqls.append(editCheckModelLong);
					sqls.append(" and user_id = ");
					sqls.append(user.getId());
					SQLQuery update = session.createSQLQuery(sqls.toString());
					update.executeUpdate();
	
					return null;
	
				}
	
			});

	}

	/**
	 * With selectUserFlag true the user is saved with its current employee; otherwise the employee
	 * is saved first and its generated id is set before saving the user. The flush sends pending
	 * inserts now, so native SQL run later in the same session sees the user row.
	 */
	public void saveExternalUser(User saveUser, boolean selectUserFlag) throws Exception {
		if (selectUserFlag) {
			save(saveUser);
		} else {
			Employee emp = saveUser.getEmployee();
			String empId = saveEmpSync(emp);

			if (null != empId && !"".equals(empId)) {
				Employee saveEmp = saveUser.getEmployee();
				saveEmp.setId(Long.valueOf(empId));
				saveUser.setEmployee(saveEmp);
				save(saveUser);
			}
		}
		getSession().flush();
	}

	private String saveEmpSync(Employee emp) throws Exception {

		Long id = employeeDao.save(emp);
		return String.valueOf(id);
	}

	/**
	 * Flushing makes the inserted user row visible to native SQL that runs later in the same
	 * session, such as the department and role link inserts.
	 */
	public void saveUser(User saveUser) throws Exception {
		save(saveUser);
		getSession().flush();
	}

	/**
	 * Inserts one TS_USER_DEPT row per comma-separated entry, all with the same flag; each entry
	 * must be a plain number, since Long.valueOf gets it untrimmed and a blank entry throws.
	 */
	public void saveUserForDepts(final String deptIdStr, final User saveUser, final String inheritedFlg) throws Exception {
		final String[] tempDeptIds = deptIdStr.split(",");
		if (tempDeptIds == null || tempDeptIds.length == 0) {
			return;
		}
		final Long inheritedFlgLong = Long.valueOf(inheritedFlg);
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) {

				String insertSQL = "insert into TS_USER_DEPT(user_id,dept_id,inherited_flg) values (?,?,?)";
				SQLQuery insertQry = session.createSQLQuery(insertSQL);
				for (int i = 0; i < tempDeptIds.length; i++) {
					long tempDeptId = Long.valueOf(tempDeptIds[i]);
					insertQry.setLong(0, saveUser.getId());
					insertQry.setLong(1, tempDeptId);
					insertQry.setLong(2, inheritedFlgLong);
					insertQry.executeUpdate();
				}

				return null;
			}
		});

	}

	/**
	 * 为用户指定自己的部门
	 * 
	 * @param saveUser
	 * @param inheritedFlg
	 */
	public void saveUserForOwnDepts(final User saveUser, final String inheritedFlg) {
		// Table name is resolved outside the callback; the insert selects rows from the department
		// table and writes them to TS_USER_DEPT.
		final String tmDepartment = getTableNameOf(Department.class);
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) {
				// 为用户选择部门 如果部门下没选中就一个部门也不指定
				StringBuffer insertSql = new StringBuffer();
				insertSql.append("insert into TS_USER_DEPT(user_id, dept_id, inherited_flg)");
				insertSql.append(" (select ?, dept_id,  ");
				// Walks the department tree from the user's department down through children
				// matched by parent_dept_code, marking each link inherited 1; the delete_flg check
				// in connect by stops descent at deleted departments.
				if ("1".equals(inheritedFlg)) {// 包含下级部门
					insertSql.append(" 1 from "
							+ "(select dept_id from "
							+ tmDepartment
							+ " start with dept_id = ?"
							+ " connect by prior dept_code = parent_dept_code and delete_flg = '0')");
				} else {
					// Without inheritance only the user's own department is linked, with flag 0,
					// and only if it is not deleted.
					insertSql.append(" 0 from "
							+ "(select dept_id from " + tmDepartment + " where dept_id = ? and delete_flg = '0')");
				}
				insertSql.append("	depts");
				// Departments already linked to the user are skipped, so repeated calls add no
				// duplicate rows.
				insertSql.append(" where not exists");
				insertSql.append("  (select dept_id from ts_user_dept udept where udept.user_id = ?");
				insertSql.append("  and udept.dept_id = depts.dept_id)");
				insertSql.append(" )");

				Query query = session.createSQLQuery(insertSql.toString());
				// Positional parameters follow the text order: user id in the select list,
				// starting department id, user id in the not-exists check.
				query.setParameter(0, saveUser.getId());
				query.setParameter(1, saveUser.getDeptId());
				query.setParameter(2, saveUser.getId());
				query.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Inserts one TS_USER_ROLE row per role without checking for existing links.
	 */
	public void saveUserForRoles(final List<Role> roles, final User saveUser) throws Exception {
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) {

				String sql = "insert into TS_USER_ROLE(role_id, user_id) values (?, ?)";
				Query query = session.createSQLQuery(sql);
				for (Role role : roles) {
					long roleId = role.getId();
					query.setLong(0, roleId);
					query.setLong(1, saveUser.getId());
					query.executeUpdate();
				}

				return null;
			}

		});

	}

	/**
	 * Deletes the roles in noRoleIdStr first, then inserts each non-empty id in synRoleIds, so an
	 * id in both lists ends up linked. A null synRoleIds throws at split.
	 */
	public void saveUserRole(final User user, final String synRoleIds, final String noRoleIdStr) {
		if (null == user || null == user.getId()) {
			return;
		}
		final String[] synRoleIdList = synRoleIds.split(",");
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) {

				if (null != noRoleIdStr && !"".equals(noRoleIdStr.trim())) {

					String delSql = "delete ts_user_role where user_id = :userId and role_id in (:roleIds)";
					Query deleteQry = session.createSQLQuery(delSql);
					deleteQry.setLong("userId", user.getId());
					deleteQry.setParameterList("roleIds", parseIdList(noRoleIdStr));
					deleteQry.executeUpdate();
				}

				if (null != synRoleIdList && synRoleIdList.length > 0) {
					String insertSql = "insert into ts_user_role (role_id, user_id) values(?, ?)";
					Query insertQry = session.createSQLQuery(insertSql);

					for (String roleId : synRoleIdList) {
						if (null != roleId && !"".equals(roleId)) {
							insertQry.setLong(0, Long.valueOf(roleId));
							insertQry.setLong(1, user.getId());
							insertQry.executeUpdate();
						}
					}
				}

				return null;
			}

		});
	}

	/**
	 * HQL over the mapped entity, so prop must be a mapped property name; both modifiedTm and
	 * pwdModifiedTm are stamped with sysdate, and propValue is placed inside quotes.
	 */
	private void saveUserSync(Long userId, String prop, String propValue) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("update ").append(User.class.getName()).append(" set modifiedTm = sysdate, pwdModifiedTm = sysdate, ");
		updateSql.append(prop);
		updateSql.append(" = '");
		updateSql.append(propValue);
		updateSql.append("' where id = ");
		updateSql.append(userId);
		getHibernateTemplate().bulkUpdate(updateSql.toString());
	}

	/**
	 * Builds the SET fragment from non-empty values, e.g. "1" and "0" give " DATA_RIGHT_FLG = '1'
	 * ,  STATUS = '0' "; nothing is run when both are empty.
	 */
	public void saveUserStatusAndDataRightFlg(User user, final String dataRightFlg, final String userStatus) throws Exception {
		String conditions = "";
		// single quotes are doubled so the values stay inside their SQL literals
		if (null != dataRightFlg && !"".equals(dataRightFlg)) {
			conditions = conditions + " DATA_RIGHT_FLG = '" + dataRightFlg.replace("'", "''") + "' ";
		}

		if (null != userStatus && !"".equals(userStatus)) {
			if (null != conditions && !"".equals(conditions)) {
				conditions = conditions + " , ";
			}
			conditions = conditions + " STATUS = '" + userStatus.replace("'", "''") + "' ";
		}

		if (conditions.trim().length() > 0) {
			saveUserSync(user, conditions);
		}
	}

	/**
	 * Native SQL on the user table; conditions must be comma-separated column assignments, since
	 * they follow MODIFIED_TM in the SET list.
	 */
	private void saveUserSync(User user, String conditions) throws Exception {
		StringBuffer updateSqls = new StringBuffer();
		updateSqls.append("update ").append(getTableNameOf(User.class)).append(" set  MODIFIED_TM = sysdate, ");
		updateSqls.append(conditions);
		updateSqls.append(" where user_id = ");
		updateSqls.append(user.getId());

		final String updateSql = updateSqls.toString();
		getHibernateTemplate().execute(new HibernateCallback<Object>() {

			public Object doInHibernate(Session session) {
				Query query = session.createSQLQuery(updateSql);
				query.executeUpdate();
				return null;
			}

		});
	}

	public void setEmployeeDao(IEmployeeDao employeeDao) {
		this.employeeDao = employeeDao;
	}
	
	/**
	 * distinct removes repeated department ids when the user has duplicate link rows.
	 */
	public List<Long> getUserDepartmentIds(final long userId){
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {

			@SuppressWarnings("unchecked")
			public List<Long> doInHibernate(Session session) throws HibernateException, SQLException {
				SQLQuery sqlQuery = session.createSQLQuery("select distinct dept_id as deptId from ts_user_dept where user_id = ?");
				sqlQuery.addScalar("deptId", StandardBasicTypes.LONG);
				sqlQuery.setLong(0, userId);
				return (List<Long>) sqlQuery.list();
			}
		});
	}
	/**
	 * Returns every role id linked to the user, without removing repeats.
	 */
	public List<Long> getUserRoleIds(final long userId){ 
		return getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {

			@SuppressWarnings("unchecked")
			public List<Long> doInHibernate(Session session) throws HibernateException, SQLException {
				SQLQuery sqlQuery = session.createSQLQuery("select role_id as rid from ts_user_role where user_id = ?");
				sqlQuery.addScalar("rid", StandardBasicTypes.LONG);
				sqlQuery.setLong(0, userId);
				return (List<Long>) sqlQuery.list();
			}
		});
	}
}
