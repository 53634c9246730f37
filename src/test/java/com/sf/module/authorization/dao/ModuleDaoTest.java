/*
 * Checks the module DAO's tree queries against saved modules: direct children, a code's subtree in
 * depth-first order, and the application-type modules.
 */
package com.sf.module.authorization.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sf.module.authorization.domain.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ModuleDaoTest extends DaoTestBase {

	@Autowired
	private IModuleDao moduleDao;

	private Module module(String code, Module parent, Integer typeFlag) {
		Module module = new Module();
		module.setCode(code);
		module.setParent(parent);
		module.setTypeFlag(typeFlag);
		// Saved through the base helper, which flushes so that the DAO's queries see the row.
		return saved(module);
	}

	private static List<String> codes(List<Module> modules) {
		List<String> codes = new ArrayList<String>();
		for (Module module : modules) {
			codes.add(module.getCode());
		}
		return codes;
	}

	@Test
	public void findsDirectChildrenOnly() {
		Module root = module("root", null, 2);
		Module child = module("child", root, 1);
		module("grandchild", child, 1);
		// The grandchild must not appear, because only modules whose parent is root count.
		assertEquals(Arrays.asList("child"), codes(moduleDao.findChildModules(root.getId())));
	}

	@Test
	public void getsModuleAndDescendantsDepthFirst() {
		Module root = module("root", null, 2);
		Module a = module("a", root, 1);
		Module b = module("b", root, 1);
		module("a1", a, 1);
		module("b1", b, 1);
		module("other", null, 2);
		// Each child is followed by its own descendants before the next sibling, and other, a
		// separate root, is excluded.
		assertEquals(Arrays.asList("root", "a", "a1", "b", "b1"), codes(moduleDao.getModulesByCode("root")));
		assertEquals(Arrays.asList("b", "b1"), codes(moduleDao.getModulesByCode("b")));
		// An unknown code yields an empty list.
		assertTrue(moduleDao.getModulesByCode("none").isEmpty());
	}

	@Test
	public void findsApplicationTypeModules() {
		Module app = module("app", null, 2);
		module("menu", app, 1);
		// Only the flag-2 module is returned, not its flag-1 child.
		assertEquals(Arrays.asList("app"), codes(moduleDao.getApplicationTypeModules()));
	}
}
