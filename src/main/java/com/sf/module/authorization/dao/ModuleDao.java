/*
 * Reads Module entities in three ways: the direct children of one parent, the modules whose
 * typeFlag is 2, and the whole subtree under a module code. getModulesByCode loads every module
 * once and groups them by parent id. buildModuleTree then walks that map depth-first from the
 * first module whose code matches, returning the root followed by its descendants in preorder.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.server.base.dao.BaseEntityDao;
import com.sf.module.authorization.domain.Module;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateCallback;

public class ModuleDao extends BaseEntityDao<Module> implements IModuleDao
{
	/**
	 * Matches on the parent's id, so only direct children are returned, not deeper descendants.
	 */
	public List<Module> findChildModules(final long modulesId) {
		return getHibernateTemplate().execute(new HibernateCallback<List<Module>>() {
			public List<Module> doInHibernate(Session session) 
						throws HibernateException,SQLException {
				Criteria cr=session.createCriteria(Module.class);
				cr.add(Restrictions.eq("parent.id", modulesId));
				return cr.list();
			}
			
		});
	}
	public List<Module> getModulesByCode(String code)
	{
		List<Module> allModules = super.findAll(); // 所有模块
		Map<Long, List<Module>> moduleMap = new HashMap<Long, List<Module>>();
		
		// 子模块查找，用Map做一下缓存，以加速查找。
		Module root = null;
		for(Module module : allModules)
		{
			// Only the first module with a matching code becomes the root. A null code throws on
			// equals.
			if(root == null && code.equals(module.getCode()))
			{
				root = module;
			}
			Long parentId = module.getParent() == null ? null : module.getParent().getId();
			// Modules without a parent are never added to the map, so they can appear only as the
			// root.
			if(parentId != null)
			{
				List<Module> subModules = moduleMap.get(parentId);
				if(subModules == null)
				{
					subModules = new ArrayList<Module>();
					moduleMap.put(parentId, subModules);
				}
				subModules.add(module);
			}
		}
		
		List<Module> modules = new ArrayList<Module>();
		if(root != null)
		{
			buildModuleTree(root, moduleMap, modules);
			
		}
		return modules;
	}
	/**
	 * Adds the node, then recurses into each child list in its stored order. For example, a with
	 * children b (which has child d) and c yields a, b, d, c.
	 */
	private void buildModuleTree(Module root, Map<Long, List<Module>> moduleMap, List<Module> modules)
	{
		modules.add(root);
		
		List<Module> subModules = moduleMap.get(root.getId());
		if(subModules != null)
		{
			for(Module module : subModules)
			{
				buildModuleTree(module, moduleMap, modules);
			}
		}
	}
	public List<Module> getApplicationTypeModules() {
		return getHibernateTemplate().execute(new HibernateCallback<List<Module>>() {
			public List<Module> doInHibernate(Session session) 
						throws HibernateException,SQLException {
				Criteria cr=session.createCriteria(Module.class);
				cr.add(Restrictions.eq("typeFlag", 2));

				return cr.list();
			}
			
		});
	}
}
