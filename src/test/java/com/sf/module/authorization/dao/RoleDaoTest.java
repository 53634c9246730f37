/*
 * Checks the role DAO against rows written by native SQL: module links removed, listed and updated
 * for a role, roles found by name, in-use checks, grants of a role to users, and accredited roles.
 */
package com.sf.module.authorization.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RoleDaoTest extends DaoTestBase {

	@Autowired
	private IRoleDao roleDao;

	/**
	 * Inserts the link rows directly, using the given numbers as module ids; no module rows are
	 * created for them.
	 */
	private void link(Role role, long... moduleIds) {
		for (long moduleId : moduleIds) {
			sql("insert into ts_role_module(role_id, module_id) values(?, ?)", role.getId(), moduleId);
		}
	}

	private Set<Long> moduleIds(Role role) {
		return ids("select module_id from ts_role_module where role_id = ?", role.getId());
	}

	@Test
	public void removesAllModuleLinksOfOneRole() throws Exception {
		Role role = role("clerk");
		Role other = role("auditor");
		link(role, 1, 2);
		link(other, 1);
		roleDao.delRoleModules(role.getId());
		assertTrue(moduleIds(role).isEmpty());
		// Only the named role's links go, and the other role keeps its link to module 1.
		assertEquals(set(1L), moduleIds(other));
	}

	@Test
	public void listsEveryRoleModulePair() {
		Role role = role("clerk");
		link(role, 7);
		List<Long[]> pairs = roleDao.getAllRoleModuleIds();
		assertEquals(1, pairs.size());
		// Each pair holds the role id, then the module id.
		assertArrayEquals(new Long[] { role.getId(), 7L }, pairs.get(0));
	}

	@Test
	public void findsModuleIdsOfRole() {
		Role role = role("clerk");
		link(role, 7, 8);
		link(role("auditor"), 9);
		// Compared as a set, so the DAO's row order is not relied on.
		assertEquals(set(7L, 8L), new HashSet<Long>(roleDao.findRoleModuleIds(role.getId())));
	}

	@Test
	public void findsRolesByPartOfNameOrAll() {
		Role clerk = role("senior clerk");
		Role auditor = role("auditor");
		// Names match by substring, so clerk finds senior clerk.
		assertEquals(set(clerk.getId()), idsOf(roleDao.findRolesByName("clerk")));
		// A blank name applies no filter and returns every role.
		assertEquals(set(clerk.getId(), auditor.getId()), idsOf(roleDao.findRolesByName(" ")));
	}

	@Test
	public void findsRoleIdsByExactName() {
		Role clerk = role("clerk");
		role("senior clerk");
		// Only an exact match counts, so senior clerk is not returned for clerk.
		assertEquals(Collections.singletonList(clerk.getId()), roleDao.findRoleIdsByName("clerk"));
	}

	@Test
	public void addsAndRemovesModuleLinksStampedWithCurrentUser() throws Exception {
		signIn(user("admin", dept("D1")));
		Role role = role("clerk");
		link(role, 1, 2);
		// Starting from 1 and 2, adding 2 and 3 while removing 1 and 2 leaves 2 and 3, so an id
		// that is in both sets ends up linked.
		roleDao.updateRoleModules(role.getId(), set(2L, 3L), set(1L, 2L));
		assertEquals(set(2L, 3L), moduleIds(role));
		// Every row that names admin as updater must also name admin as creator, and at least one
		// such row must exist.
		assertEquals(Collections.singletonList("admin"), session()
				.createSQLQuery("select distinct create_emp from ts_role_module where update_emp = 'admin'").list());
	}

	@Test
	public void removesThousandsOfModuleLinksInChunks() throws Exception {
		signIn(user("admin", dept("D1")));
		Role role = role("clerk");
		Set<Long> many = new HashSet<Long>();
		for (long id = 1; id <= 1203; id++) {
			many.add(id);
		}
		// Links 1203 modules, then removes all but the last in one call: a removal set of 1202
		// ids, which the test expects to be split into chunks.
		roleDao.updateRoleModules(role.getId(), many, null);
		many.remove(1203L);
		roleDao.updateRoleModules(role.getId(), null, many);
		assertEquals(set(1203L), moduleIds(role));
	}

	@Test
	public void roleIsInUseThroughUserOrAccreditLinks() {
		User user = user("ann", dept("D1"));
		Role held = role("held");
		Role accredited = role("accredited");
		Role unused = role("unused");
		sql("insert into ts_user_role(user_id, role_id) values(?, ?)", user.getId(), held.getId());
		sql("insert into ts_accredit_role(user_id, role_id) values(?, ?)", user.getId(), accredited.getId());
		assertTrue(roleDao.isRoleInUse(held.getId()));
		assertTrue(roleDao.isRoleInUse(accredited.getId()));
		// A role counts as in use if any user holds it or has it accredited.
		assertFalse(roleDao.isRoleInUse(unused.getId()));
	}

	@Test
	public void givesRoleToUsersAndTakesItBack() {
		Role role = role("clerk");
		User ann = user("ann", dept("D1"));
		User bob = user("bob", dept("D1"));
		String roleId = String.valueOf(role.getId());
		// The leading comma in the user id list yields an empty entry, which must be ignored.
		assertTrue(roleDao.saveUserRoles(roleId, "," + ann.getId() + "," + bob.getId(), true));
		String holders = "select user_id from ts_user_role where role_id = ?";
		assertEquals(set(ann.getId(), bob.getId()), ids(holders, role.getId()));
		roleDao.saveUserRoles(roleId, String.valueOf(ann.getId()), false);
		assertEquals(set(bob.getId()), ids(holders, role.getId()));
	}

	@Test
	public void findsRolesAccreditedToUserAllOrByExactName() {
		User user = user("ann", dept("D1"));
		Role clerk = role("clerk");
		Role auditor = role("auditor");
		role("other");
		for (Role role : new Role[] { clerk, auditor }) {
			sql("insert into ts_accredit_role(user_id, role_id) values(?, ?)", user.getId(), role.getId());
		}
		// Cleared so that the DAO loads the roles afresh rather than taking them from the session.
		session().clear();
		// A null name returns every role accredited to the user, but not the unaccredited other.
		assertEquals(set(clerk.getId(), auditor.getId()), idsOf(roleDao.findUserAccreditRoles(user, null)));
		List<Role> byName = roleDao.findUserAccreditRoles(user, "clerk");
		assertEquals(1, byName.size());
		assertEquals("clerk", byName.get(0).getName());
		// A name must match exactly, so cler finds nothing.
		assertTrue(roleDao.findUserAccreditRoles(user, "cler").isEmpty());
	}
}
