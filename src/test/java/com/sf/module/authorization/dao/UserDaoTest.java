/*
 * Checks the user DAO against the database: deleting users with their links; lookups of flags,
 * roles and departments; password change; searches; paging for managers and others; and the writes
 * that relink departments and roles or set the status. Rows are built through the base helpers and
 * native inserts, then read back by native SQL or DAO calls.
 */
package com.sf.module.authorization.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.base.IPage;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;
import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class UserDaoTest extends DaoTestBase {

	@Autowired
	private IUserDao userDao;

	private void linkDept(User user, Department dept, int inherited) {
		// inherited is written as the link's inheritance flag, 0 or 1 in these tests.
		sql("insert into ts_user_dept(user_id, dept_id, inherited_flg) values(?, ?, ?)", user.getId(), dept.getId(), inherited);
	}

	private void linkRole(User user, Role role) {
		sql("insert into ts_user_role(user_id, role_id) values(?, ?)", user.getId(), role.getId());
	}

	private Set<Long> deptIds(User user) {
		return ids("select dept_id from ts_user_dept where user_id = ?", user.getId());
	}

	private Set<Long> roleIds(User user) {
		return ids("select role_id from ts_user_role where user_id = ?", user.getId());
	}

	/**
	 * Keeps the page order, so that paging tests can assert the sequence.
	 */
	private static List<String> names(IPage<User> page) {
		List<String> names = new ArrayList<String>();
		for (User user : page.getData()) {
			names.add(user.getUsername());
		}
		return names;
	}

	private static QueryParam query(int pageSize, int pageIndex) {
		QueryParam param = new QueryParam();
		param.setPageSize(pageSize);
		param.setPageIndex(pageIndex);
		return param;
	}

	@Test
	public void deletesUsersWithTheirLinks() throws Exception {
		Department d1 = dept("D1");
		Role role = role("clerk");
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		User cat = user("cat", d1);
		for (User user : new User[] { ann, bob, cat }) {
			linkDept(user, d1, 0);
			linkRole(user, role);
		}
		// The ids are separated by a comma and a space, which must be tolerated; all of ann's and
		// bob's rows go from the user, department and role tables.
		userDao.deleUsers(ann.getId() + ", " + bob.getId());
		assertEquals(set(cat.getId()), ids("select user_id from ts_user"));
		assertEquals(set(cat.getId()), ids("select user_id from ts_user_dept"));
		assertEquals(set(cat.getId()), ids("select user_id from ts_user_role"));
	}

	@Test
	public void findsDepartmentInheritanceFlag() throws Exception {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		linkDept(ann, d1, 1);
		assertEquals("1", userDao.findCheckModel(String.valueOf(ann.getId())));
		assertEquals("", userDao.findCheckModel(String.valueOf(bob.getId())));
		// No link and an empty id string both yield an empty string, not null.
		assertEquals("", userDao.findCheckModel(""));
	}

	@Test
	public void findsUsersHoldingRole() {
		Department d1 = dept("D1");
		Role role = role("clerk");
		User ann = user("ann", d1);
		user("bob", d1);
		linkRole(ann, role);
		// bob holds no role, so only ann's id is listed.
		assertEquals(Arrays.asList(ann.getId()), userDao.findUsersHasRole(role.getId()));
	}

	@Test
	public void findsAccreditedRoleIds() {
		User ann = user("ann", dept("D1"));
		Role role = role("clerk");
		sql("insert into ts_accredit_role(user_id, role_id) values(?, ?)", ann.getId(), role.getId());
		assertEquals(Arrays.asList(role.getId()), userDao.findUserAccreditRoles(ann));
	}

	@Test
	public void findsAccreditedDepartmentIds() {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		sql("insert into ts_accredit_dept(user_id, dept_id) values(?, ?)", ann.getId(), d1.getId());
		assertEquals(Arrays.asList(d1.getId()), userDao.findUserAccreditdepts(ann.getId()));
	}

	@Test
	public void findsUserByName() {
		User ann = user("ann", dept("D1"));
		assertEquals(ann.getId(), userDao.findUserByName("ann").getId());
		// An unknown name yields null.
		assertNull(userDao.findUserByName("nobody"));
	}

	@Test
	public void findsDepartmentIdsOfUser() {
		Department d1 = dept("D1");
		Department d2 = dept("D2");
		User ann = user("ann", d1);
		linkDept(ann, d1, 0);
		linkDept(ann, d2, 0);
		linkDept(user("bob", d1), d1, 0);
		assertEquals(set(d1.getId(), d2.getId()), new HashSet<Long>(userDao.findUserHasdepts(ann.getId())));
		// Both lookups return the same two departments, and bob's link does not leak in.
		assertEquals(set(d1.getId(), d2.getId()), new HashSet<Long>(userDao.getUserDepartmentIds(ann.getId())));
	}

	@Test
	public void changesPasswordToHashOfNameAndPassword() throws Exception {
		User ann = user("ann", dept("D1"));
		// The user name is passed along with the new password; the stored value expected below is
		// fixed, so any change to how it is derived breaks this test.
		userDao.modUserPassword(ann.getId(), "secret", "ann");
		// Refresh rereads the row the DAO updated, replacing the stale fields of the managed
		// entity.
		session().refresh(ann);
		assertEquals("5bc3966368d2f463c1ad32f37d1f888a", ann.getPassword());
		assertNotNull(ann.getModifiedTm());
	}

	@Test
	public void searchesUsersByNameEmployeeAndDepartment() {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		user("bob", d1);
		user("cat", dept("D2"));
		// Null arguments add no filter, and e-ANN and d1 match E-ann and D1 ignoring case.
		List<User> found = userDao.queryUserByCodeAndDept(null, null, "e-ANN", "d1");
		assertEquals(1, found.size());
		assertEquals(ann.getId(), found.get(0).getId());
		// The transient deptId of the returned user is filled with its department's id.
		assertEquals(d1.getId(), found.get(0).getDeptId());
		// D1 alone matches ann and bob; cat, in D2, is not counted.
		assertEquals(2, userDao.queryUserByCodeAndDept(null, null, null, "D1").size());
	}

	@Test
	public void pagesUsersSortedForSystemManager() {
		Department d1 = dept("D1");
		signIn(user("admin", d1));
		user("ann", d1);
		user("bob", d1);
		user("cat", dept("D2"));
		QueryParam param = query(2, 0);
		param.setSortField("username");
		// Admin, the signed-in user, is not listed, so the total is 3; with ascending left false,
		// the username sort runs descending, giving cat and bob on page 0 and ann on page 1.
		IPage<User> page = userDao.findUserPageBy(param, true);
		assertEquals(3, page.getTotal());
		assertEquals(Arrays.asList("cat", "bob"), names(page));
		param.setPageIndex(1);
		assertEquals(Arrays.asList("ann"), names(userDao.findUserPageBy(param, true)));
		QueryParam byFields = query(10, 0);
		byFields.setQueryValue("deptCode", "D1");
		byFields.setQueryValue("empName", "ANN%");
		// deptCode D1 together with the pattern ANN% on employee name leaves only ann, whose
		// employee is named ann emp.
		assertEquals(Arrays.asList("ann"), names(userDao.findUserPageBy(byFields, true)));
	}

	@Test
	public void pagesOnlyAccreditedDepartmentsForOthersAndSelfOnRequest() {
		Department d1 = dept("D1");
		User admin = user("admin", d1);
		signIn(admin);
		user("ann", d1);
		user("cat", dept("D2"));
		sql("insert into ts_accredit_dept(user_id, dept_id) values(?, ?)", admin.getId(), d1.getId());
		QueryParam param = query(10, 0);
		// For a non-manager, only users in the signed-in user's accredited departments appear: ann
		// from D1, not cat from D2, and not admin itself.
		assertEquals(Arrays.asList("ann"), names(userDao.findUserPageBy(param, false)));
		param.setQueryValue("self", "true");
		// Setting self to true adds the signed-in user to the listing.
		assertEquals(Arrays.asList("admin", "ann"), names(userDao.findUserPageBy(param, false)));
	}

	@Test
	public void pagesUsersWithOrWithoutRole() {
		Department d1 = dept("D1");
		signIn(user("admin", d1));
		User ann = user("ann", d1);
		user("bob", d1);
		Role role = role("clerk");
		linkRole(ann, role);
		QueryParam param = query(10, 0);
		param.setQueryValue("roleId", String.valueOf(role.getId()));
		param.setQueryValue("roleRelated", "on");
		// roleRelated on lists the users who hold the role.
		assertEquals(Arrays.asList("ann"), names(userDao.findUserPageBy(param, true)));
		param.setQueryValue("roleRelated", "0");
		// roleRelated 0 lists the users without it, and admin is absent in both cases.
		assertEquals(Arrays.asList("bob"), names(userDao.findUserPageBy(param, true)));
	}

	@Test
	public void relinksDepartmentsAndInheritanceFlag() throws Exception {
		Department d1 = dept("D1");
		Department d2 = dept("D2");
		Department d3 = dept("D3");
		User ann = user("ann", d1);
		linkDept(ann, d1, 0);
		linkDept(ann, d2, 0);
		// d2 and d3 are linked, d1 is unlinked, and every remaining link gets flag 1; d2 is not
		// duplicated, so two rows remain.
		userDao.saveDeptSync(ann, d2.getId() + "," + d3.getId(), String.valueOf(d1.getId()), "1");
		assertEquals(set(d2.getId(), d3.getId()), deptIds(ann));
		assertEquals(set(1L), ids("select inherited_flg from ts_user_dept where user_id = ?", ann.getId()));
		assertEquals(set(2L), ids("select count(1) from ts_user_dept"));
	}

	@Test
	public void savesUser() throws Exception {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		User bob = new User();
		bob.setUsername("bob");
		bob.setEmployee(ann.getEmployee());
		bob.setDept(d1);
		userDao.saveUser(bob);
		// The DAO saves the new user, whose id is then set and found in the table.
		assertEquals(set(bob.getId()), ids("select user_id from ts_user where username = 'bob'"));
	}

	@Test
	public void savesExternalUserWithNewEmployee() throws Exception {
		Employee emp = new Employee();
		emp.setEmpName("Bob");
		User bob = new User();
		bob.setUsername("bob");
		bob.setEmployee(emp);
		bob.setDept(dept("D1"));
		// With the flag false, the new employee is saved as well and gets an id, and the user row
		// points at it.
		userDao.saveExternalUser(bob, false);
		assertNotNull(emp.getId());
		assertEquals(set(emp.getId()), ids("select emp_id from tm_employee where emp_name = 'Bob'"));
		assertEquals(set(emp.getId()), ids("select emp_id from ts_user where username = 'bob'"));
	}

	@Test
	public void linksDepartmentsToUser() throws Exception {
		Department d1 = dept("D1");
		Department d2 = dept("D2");
		User ann = user("ann", d1);
		userDao.saveUserForDepts(d1.getId() + "," + d2.getId(), ann, "1");
		assertEquals(set(d1.getId(), d2.getId()), deptIds(ann));
		// The flag given here is the one that findCheckModel reads back.
		assertEquals("1", userDao.findCheckModel(String.valueOf(ann.getId())));
	}

	@Test
	public void givesUserItsOwnDepartmentOnce() {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		ann.setDeptId(d1.getId());
		userDao.saveUserForOwnDepts(ann, "0");
		// Two calls still leave one link row for the user's own department.
		userDao.saveUserForOwnDepts(ann, "0");
		assertEquals(set(1L), ids("select count(1) from ts_user_dept where user_id = ? and dept_id = ? and inherited_flg = 0",
				ann.getId(), d1.getId()));

		Department deleted = dept("D9");
		sql("update tm_department set delete_flg = '1' where dept_id = ?", deleted.getId());
		User bob = user("bob", d1);
		bob.setDeptId(deleted.getId());
		// A department marked deleted with delete_flg 1 is not linked.
		userDao.saveUserForOwnDepts(bob, "0");
		assertTrue(deptIds(bob).isEmpty());
	}

	@Test
	public void givesUserListOfRoles() throws Exception {
		User ann = user("ann", dept("D1"));
		Role clerk = role("clerk");
		Role auditor = role("auditor");
		userDao.saveUserForRoles(Arrays.asList(clerk, auditor), ann);
		// Both roles in the list are linked.
		assertEquals(set(clerk.getId(), auditor.getId()), roleIds(ann));
	}

	@Test
	public void relinksUserRoles() {
		User ann = user("ann", dept("D1"));
		Role clerk = role("clerk");
		Role auditor = role("auditor");
		Role manager = role("manager");
		linkRole(ann, clerk);
		linkRole(ann, auditor);
		// A leading comma in the ids to add is tolerated; clerk and auditor are removed and
		// manager is added.
		userDao.saveUserRole(ann, "," + manager.getId(), clerk.getId() + "," + auditor.getId());
		assertEquals(set(manager.getId()), roleIds(ann));
	}

	@Test
	public void setsStatusAndDataRightFlag() throws Exception {
		User ann = user("ann", dept("D1"));
		String columns = "select status || '/' || data_right_flg from ts_user where user_id = ?";
		userDao.saveUserStatusAndDataRightFlg(ann, "1", "enable");
		assertEquals(Arrays.asList("enable/1"), session().createSQLQuery(columns).setLong(0, ann.getId()).list());
		userDao.saveUserStatusAndDataRightFlg(ann, null, "lock");
		// A null data right flag keeps the earlier 1, while the status changes to lock.
		assertEquals(Arrays.asList("lock/1"), session().createSQLQuery(columns).setLong(0, ann.getId()).list());
	}

	@Test
	public void findsRoleIdsOfUser() {
		User ann = user("ann", dept("D1"));
		Role clerk = role("clerk");
		linkRole(ann, clerk);
		linkRole(user("bob", dept("D2")), role("auditor"));
		// Only ann's role is returned, and bob's link to auditor is ignored.
		assertEquals(Arrays.asList(clerk.getId()), userDao.getUserRoleIds(ann.getId()));
	}
}
