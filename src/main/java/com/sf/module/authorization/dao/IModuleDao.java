/*
 * Declares lookups over the module tree: a node's direct children, a code's whole subtree, and the
 * application-type modules.
 */
package com.sf.module.authorization.dao;

import com.sf.framework.server.base.dao.IEntityDao;
import com.sf.module.authorization.domain.Module;

import java.util.List;

/**
 * Data access for the module tree.
 */
public interface IModuleDao extends IEntityDao<Module>
{
	public List<Module> findChildModules(long modulesId);

	public List<Module> getModulesByCode(String code);

	public List<Module> getApplicationTypeModules();
}
