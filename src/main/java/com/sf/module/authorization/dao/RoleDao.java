/*
 * Reads and writes role data through Spring's HibernateTemplate: role lookups by name, the
 * role-to-module links in ts_role_module, and user links in TS_USER_ROLE and ts_accredit_role.
 * Most methods run native SQL inside a HibernateCallback, so each runs on the session the template
 * supplies, while findRolesByName uses HQL. The role table name is resolved at runtime from the
 * injected hbMappingHolder, which must be set by injection or the setter before findRoleIdsByName
 * or findUserAccreditRoles run. updateRoleModules also needs a current user in UserContext to fill
 * the audit columns.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.server.base.dao.BaseEntityDao;
import com.sf.framework.server.core.context.UserContext;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.util.HbMappingHolder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.HibernateCallback;

public class RoleDao extends BaseEntityDao<Role> implements IRoleDao {
   
	/**
	 * Maps entity classes to table names; only getTableNameOf reads it.
	 */
	@Resource
	private HbMappingHolder hbMappingHolder;

	/**
	 * Allows the holder to be supplied when annotation injection is not used.
	 */
	public void setHbMappingHolder(HbMappingHolder hbMappingHolder) {
		this.hbMappingHolder = hbMappingHolder;
	}

	@Override
	public void delRoleModules(final long synRoleId)
			throws Exception {
		// Removes every module link of the role in one statement; the id is appended as a number,
		// and a role with no links just deletes zero rows.
		final String syncSQL = "delete from ts_role_module where role_id = "+synRoleId;
		super.getHibernateTemplate().execute(new HibernateCallback<Object>() {
			@Override
			public Object doInHibernate(Session session)
					 {
				
				SQLQuery query = session.createSQLQuery(syncSQL);
				query.executeUpdate();
				return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Long[]> getAllRoleModuleIds() {
		return super.getHibernateTemplate().execute(new HibernateCallback<List<Long[]>>() {
			public List<Long[]> doInHibernate(Session session)
					throws HibernateException, SQLException {
				String sql = "select role_id as rid, module_id as mid from ts_role_module";
				SQLQuery sqlQuery = session.createSQLQuery(sql);
				// Declaring the aliased columns as LONG makes the row values Long, so the casts
				// below hold whatever numeric type the column has.
				sqlQuery.addScalar("rid", StandardBasicTypes.LONG);
				sqlQuery.addScalar("mid", StandardBasicTypes.LONG);
				List<?> tempList = sqlQuery.list();
				
				List<Long[]> retList = new ArrayList<Long[]>();
				for (Object temp : tempList) {
					Object[] row = (Object[]) temp;
					Long[] ids = new Long[2];
					ids[0] = (Long) row[0];
					ids[1] = (Long) row[1];
					retList.add(ids);
				}
				return retList;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Role> findRolesByName(String roleName) {
		// 支持模糊查询
		if (roleName == null || "".equals(roleName.trim())) {
			return this.findAll();
		} else {
			StringBuffer querySql = new StringBuffer();
			querySql.append("from com.sf.module.authorization.domain.Role where name like ?");
			// The name is wrapped in % on both sides, so "adm" matches "admin" and "sysadmin"; the
			// untrimmed name is used, so surrounding spaces stay in the pattern.
			return (List<Role>) super.getHibernateTemplate().find(querySql.toString(), "%" + roleName + "%");
		}
	}
	
	@SuppressWarnings("rawtypes")
	private String getTableNameOf(Class clz) {
		return hbMappingHolder.getTableName(clz);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Long> findRoleIdsByName(final String roleName) {
		return super.getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {
			public List<Long> doInHibernate(Session session)
					throws HibernateException, SQLException {
				// Exact match on role_name in the table mapped for Role; several ids come back if
				// names repeat.
				String sql = "select ROLE_ID from " + getTableNameOf(Role.class) + " where role_name = ?";
				SQLQuery query = session.createSQLQuery(sql);
				query.addScalar("ROLE_ID", StandardBasicTypes.LONG);
				query.setString(0, roleName);
				return query.list();
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Long> findRoleModuleIds(final Long roleId) {
		return super.getHibernateTemplate().execute(new HibernateCallback<List<Long>>() {
			@Override
			public List<Long> doInHibernate(Session session) {
				StringBuffer sqls = new StringBuffer();
				sqls.append("select MODULE_ID from TS_ROLE_MODULE where ROLE_ID = ");
				sqls.append(roleId);
				SQLQuery query = session.createSQLQuery(sqls.toString());
				query.addScalar("MODULE_ID", StandardBasicTypes.LONG);
				return query.list();
			}
		});
	}

	@Override
	/**
	 * 要对deleteModuleIds做分批删除，防止超过数据库的设置的要求(1000)
	 */
	public void updateRoleModules(final Long roleId,
			final Set<Long> addModuleIds,
			final Set<Long> deleteModuleIds) throws Exception {
		// Read before the callback, from the calling thread's context; this one name fills
		// create_emp and update_emp of every inserted row.
		final String username = UserContext.getContext().getCurrentUser().getUsername();
		super.getHibernateTemplate().execute(new HibernateCallback<Object>() {
			public Object doInHibernate(Session session)
					{
				// Deletes run before inserts, so an id present in both sets ends up linked.
				if (deleteModuleIds!= null && deleteModuleIds.size() > 0) {
					String sql = "delete from ts_role_module where role_id = ? and module_id in (:ids)";
					Query deleteQry = session.createSQLQuery(sql);
					// Sets of 1000 or more are sent in batches of 500 to keep each IN list under
					// the limit named in the Javadoc; for 1203 ids that is 500, 500, then 203
					// after the loop. A set of 999 goes in one statement.
					if (deleteModuleIds.size() >= 1000) {
						Set<Long> paramList = new HashSet<Long>();
						Iterator<Long> delIt = deleteModuleIds.iterator();
						int size = 0;
						while(delIt.hasNext()) {
							paramList.add(delIt.next());
							size++;
							if (size >= 500) {
								deleteQry.setLong(0, roleId);
								deleteQry.setParameterList("ids", paramList);
								deleteQry.executeUpdate();
								size = 0;
								paramList.clear();
							}
						}
						// Sends the last partial batch; size is 0 here when the count is an exact
						// multiple of 500.
						if (size > 0) {
							deleteQry.setLong(0, roleId);
							deleteQry.setParameterList("ids", paramList);
							deleteQry.executeUpdate();
						}
					} else {
						deleteQry.setLong(0, roleId);
						deleteQry.setParameterList("ids", deleteModuleIds);
						deleteQry.executeUpdate();
					}
				}
				
				if (addModuleIds != null && addModuleIds.size() > 0) {
					// Both time columns take the database's current_date, and the :username
					// parameter appears twice but is bound once.
					String sql = "insert into ts_role_module(role_id, module_id, create_tm, create_emp, update_emp, update_tm) "
							+ "values(?, ?, current_date, :username, :username, current_date)";
					Query insertQry = session.createSQLQuery(sql);
					// One insert per module id, reusing the same query with its parameters rebound
					// each time.
					for(Long moduleId : addModuleIds) {
						insertQry.setLong(0, roleId);
						insertQry.setLong(1, moduleId);
						insertQry.setString("username", username);
						insertQry.executeUpdate();
					}
				}
				return null;
			}
		});
	}

	/**
	 * 判断此角色是否正在使用
	 */
	@Override
	public boolean isRoleInUse(final Long roleId) {
		return super.getHibernateTemplate().execute(new HibernateCallback<Boolean>() {
			public Boolean doInHibernate(Session session)
					throws HibernateException, SQLException {
				// The role counts as in use if any row in ts_user_role or ts_accredit_role
				// references it; the second count is skipped once the first finds a row.
				String sql = 
						"select count(1) n from ts_user_role ur where ur.role_id = " + roleId;
				Query query = session.createSQLQuery(sql).addScalar("n", StandardBasicTypes.INTEGER);
				Integer count = (Integer)query.uniqueResult();
				// A null count is treated as zero.
				if (count != null && count > 0) {
					return true;
				}
				
				String sql2 = 
						"select count(1) n from ts_accredit_role ur where ur.role_id = " + roleId;
				Query query2 = session.createSQLQuery(sql2).addScalar("n", StandardBasicTypes.INTEGER);
				count = (Integer)query2.uniqueResult();
				if (count != null && count > 0) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 功能说明：
	 * @param roleId
	 * @param userIds
	 * @param isSelected
	 * @return
	 */
	@Override
	public boolean saveUserRoles(final String roleId,final String userIds,final boolean isSelected) {
		// A null roleId returns true without touching the database; every path that finishes
		// returns true.
		if(roleId == null){
			return true;
		}
		// 用逗号分开
		final String[] userIdsStr = userIds.split(",");
		if(userIdsStr==null||userIdsStr.length==0){
			return true;
		}
		// true inserts a link for each listed user, false deletes it.
		if(isSelected){
			super.getHibernateTemplate().execute(new HibernateCallback<Object>() {
				public Object doInHibernate(Session session)
						 {
					
					String sql = "insert into TS_USER_ROLE(role_id, user_id) values (?, ?)";
					SQLQuery query = session.createSQLQuery(sql);
					for(String userIdStr : userIdsStr) {
						if (userIdStr == null || "".equals(userIdStr)) continue;
						
						// Long.valueOf throws NumberFormatException on a non-numeric id, after the
						// statements for earlier ids have already executed.
						query.setLong(0, Long.valueOf(roleId));
						query.setLong(1, Long.valueOf(userIdStr));
						query.executeUpdate();
					}
					return null;
				}
			});
		}else{
			super.getHibernateTemplate().execute(new HibernateCallback<Object>() {
				public Object doInHibernate(Session session)
						 {
					String sql = "delete TS_USER_ROLE where role_id = ? and user_id = ?";
					SQLQuery query = session.createSQLQuery(sql);
					for(String userIdStr : userIdsStr) {
						if (userIdStr == null || "".equals(userIdStr)) continue;
						
						query.setLong(0, Long.valueOf(roleId));
						query.setLong(1, Long.valueOf(userIdStr));
						query.executeUpdate();
					}
					return null;
				}
			});
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Role> findUserAccreditRoles(final User user, final String roleName) {
		return super.getHibernateTemplate().execute(new HibernateCallback<List<Role>>() {
			@Override
			public List<Role> doInHibernate(Session session)
					{
				StringBuffer sqls = new StringBuffer();
				// Without a name, every role id accredited to the user; a non-blank name replaces
				// this with a join to the Role table that keeps only exact name matches.
				sqls.append("select role_id from ts_accredit_role where user_id =");
				sqls.append(user.getId());
				boolean byName = roleName != null && !"".equals(roleName.trim());
				if (byName) {
					sqls = new StringBuffer();
					sqls.append("select a.role_id from ts_accredit_role a, ");
					sqls.append(getTableNameOf(Role.class));
					sqls.append(" b where a.role_id = b.role_id and a.user_id =");
					sqls.append(user.getId());
					sqls.append(" and b.role_name = ?");
				}
				
				Query query = session.createSQLQuery(sqls.toString());
				if (byName) {
					query.setString(0, roleName);
				}
				List<Role> returnList = new ArrayList<Role>();
				// The loop expects each id as BigDecimal, since no scalar type is declared for
				// this native query.
				List<BigDecimal> roleIds = query.list();
				for(BigDecimal roleId : roleIds) {
					// Each role is loaded by id, and its clone, not the session's instance, goes
					// into the result.
					Role role = (Role)session.load(Role.class, roleId.longValue());
					returnList.add(role.clone());
				}
				
				return returnList;
			}
		});
	}
}
