/*
 * Tests the accredit DAO against the database: saving records, cancelling accredits together with
 * their links, relinking accredited departments and roles, enabling users, and paging users with
 * or without a current record. Each test builds flushed rows through the base helpers and checks
 * the results by native SQL.
 */
package com.sf.module.authorization.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.base.IPage;
import com.sf.module.authorization.domain.AccReditUser;
import com.sf.module.authorization.domain.Role;
import com.sf.module.authorization.domain.User;
import com.sf.module.frameworkimpl.domain.QueryParam;
import com.sf.module.organization.domain.Department;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AccReditUserDaoTest extends DaoTestBase {

	@Autowired
	private IAccReditUserDao accReditUserDao;

	/**
	 * Saves through the DAO itself, so the values the DAO fills in on save are present on the
	 * returned record.
	 */
	private AccReditUser record(User user, String typeCode) {
		AccReditUser record = new AccReditUser();
		record.setUserId(user.getId());
		record.setTypeCode(typeCode);
		accReditUserDao.save(record);
		return record;
	}

	private Set<Long> accreditDeptIds(User user) {
		return ids("select dept_id from ts_accredit_dept where user_id = ?", user.getId());
	}

	/**
	 * Uses a page size of 10 and asserts that the total equals the returned row count, so each
	 * call must fit on one page; a null value leaves that filter unset.
	 */
	private Set<Long> page(boolean isSysMgr, String isAccredit, String phone) {
		QueryParam param = new QueryParam();
		param.setPageSize(10);
		param.setQueryValue("isAccredit", isAccredit);
		param.setQueryValue("empOfficephone", phone);
		IPage<User> page = accReditUserDao.findAccreditPageBy(param, isSysMgr);
		assertEquals(page.getData().size(), page.getTotal());
		return idsOf(page.getData());
	}

	@Test
	public void savesRecordWithDefaultTimesAndFlushes() {
		User ann = user("ann", dept("D1"));
		// The DAO stamps the operate time on save, so it cannot be earlier than this moment.
		long before = System.currentTimeMillis();
		AccReditUser record = record(ann, "1");
		assertTrue(record.getOperateTm().getTime() >= before);
		assertEquals(set(record.getId()), ids("select accredit_id from ts_accredit_user where user_id = ?", ann.getId()));
		// Clearing the session makes the load below read the stored row, so the used time compared
		// is the one the database kept.
		session().clear();
		assertEquals(record.getUsedTm(), accReditUserDao.load(record.getId()).getUsedTm());
	}

	@Test
	public void cancelsAccreditUsersWithTheirLinks() throws Exception {
		Department d1 = dept("D1");
		Role role = role("clerk");
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		User cat = user("cat", d1);
		for (User user : new User[] { ann, bob, cat }) {
			record(user, "1");
			accReditUserDao.saveAccreditUserDepts(user.getId(), String.valueOf(d1.getId()));
			accReditUserDao.saveAccreditUserRoles(user.getId(), String.valueOf(role.getId()), null);
		}
		// Cancels two of the three users through a comma-separated id string; cat's record and
		// links must survive in all three tables.
		accReditUserDao.cancelAccreditUsers(ann.getId() + "," + bob.getId());
		assertEquals(set(cat.getId()), ids("select user_id from ts_accredit_user"));
		assertEquals(set(cat.getId()), ids("select user_id from ts_accredit_dept"));
		assertEquals(set(cat.getId()), ids("select user_id from ts_accredit_role"));
	}

	@Test
	public void findsCurrentRecordOnly() {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		AccReditUser current = record(ann, "1");
		AccReditUser expired = new AccReditUser();
		expired.setUserId(bob.getId());
		// A used time one minute ago marks the record as expired, so the lookup for bob returns
		// null.
		expired.setUsedTm(new Date(System.currentTimeMillis() - 60000));
		accReditUserDao.save(expired);
		session().clear();
		assertEquals(current.getId(), accReditUserDao.findAccreditByUserid(ann.getId()).getId());
		assertNull(accReditUserDao.findAccreditByUserid(bob.getId()));
	}

	@Test
	public void linksDepartmentsToAccreditedUser() throws Exception {
		Department d1 = dept("D1");
		Department d2 = dept("D2");
		User ann = user("ann", d1);
		// The doubled comma leaves an empty entry between the ids, which must be skipped, giving
		// exactly two links.
		accReditUserDao.saveAccreditUserDepts(ann.getId(), d1.getId() + ",," + d2.getId());
		assertEquals(set(d1.getId(), d2.getId()), accreditDeptIds(ann));
	}

	@Test
	public void relinksDepartmentsWithoutDuplicates() throws Exception {
		Department d1 = dept("D1");
		Department d2 = dept("D2");
		Department d3 = dept("D3");
		User ann = user("ann", d1);
		accReditUserDao.saveAccreditUserDepts(ann.getId(), d1.getId() + "," + d2.getId());
		// The third argument lists the ids to unlink: d1 goes, d2 is already linked and is not
		// duplicated, and d3 is added, leaving two rows in all.
		accReditUserDao.saveAccreditUserDepts(ann.getId(), d2.getId() + "," + d3.getId(), String.valueOf(d1.getId()));
		assertEquals(set(d2.getId(), d3.getId()), accreditDeptIds(ann));
		assertEquals(set(2L), ids("select count(1) from ts_accredit_dept"));
	}

	@Test
	public void relinksRolesOfAccreditedUser() throws Exception {
		User ann = user("ann", dept("D1"));
		Role clerk = role("clerk");
		Role auditor = role("auditor");
		Role manager = role("manager");
		accReditUserDao.saveAccreditUserRoles(ann.getId(), clerk.getId() + "," + auditor.getId(), "");
		// Spaces and a trailing comma around the id to unlink must be tolerated; clerk goes,
		// auditor stays and manager joins.
		accReditUserDao.saveAccreditUserRoles(ann.getId(), String.valueOf(manager.getId()), " " + clerk.getId() + ", ");
		assertEquals(set(auditor.getId(), manager.getId()),
				ids("select role_id from ts_accredit_role where user_id = ?", ann.getId()));
	}

	@Test
	public void listsAccreditedDepartmentIds() throws Exception {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		accReditUserDao.saveAccreditUserDepts(ann.getId(), String.valueOf(d1.getId()));
		assertEquals(Arrays.asList(d1.getId()), accReditUserDao.getAccReditDeptListByUserID(ann.getId()));
		assertTrue(accReditUserDao.getAccReditDeptListByUserID(user("bob", d1).getId()).isEmpty());
		// A null user id yields null rather than an empty list.
		assertNull(accReditUserDao.getAccReditDeptListByUserID(null));
	}

	@Test
	public void enablesUsers() throws Exception {
		Department d1 = dept("D1");
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		User cat = user("cat", d1);
		// Only the listed users become enable; cat keeps the disable status that the helper gives
		// every new user.
		accReditUserDao.updateUserStatus(ann.getId() + "," + bob.getId());
		assertEquals(set(ann.getId(), bob.getId()), ids("select user_id from ts_user where status = 'enable'"));
		assertEquals(set(cat.getId()), ids("select user_id from ts_user where status = 'disable'"));
	}

	@Test
	public void pagesUsersWithOrWithoutRecordForSystemManagerAndOthers() throws Exception {
		Department d1 = dept("D1");
		User admin = user("admin", d1);
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		User dan = user("dan", d1);
		User cat = user("cat", dept("D2"));
		User root = user("root", d1);
		// A user with status root must be absent from every listing below.
		sql("update ts_user set status = 'root' where user_id = ?", root.getId());
		record(admin, "1");
		record(ann, "1");
		record(bob, "0");
		signIn(admin);
		accReditUserDao.saveAccreditUserDepts(admin.getId(), String.valueOf(d1.getId()));

		// Manager with isAccredit on: the users with a record, ann and bob, are listed, while the
		// signed-in admin, who also has one, is left out.
		assertEquals(set(ann.getId(), bob.getId()), page(true, "on", null));
		// Manager with no isAccredit value: the users without a record, dan and cat, including cat
		// from D2, which lies outside admin's accredited department.
		assertEquals(set(dan.getId(), cat.getId()), page(true, null, null));
		// Non-manager with TRUE: only ann is expected, and bob, whose record has type 0, is left
		// out.
		assertEquals(set(ann.getId()), page(false, "TRUE", null));
		// Non-manager with 0: only users without a record in D1 are listed, so dan appears and cat
		// does not.
		assertEquals(set(dan.getId()), page(false, "0", null));
	}

	@Test
	public void filtersByOfficePhoneAndPagesInUsernameOrder() {
		Department d1 = dept("D1");
		User admin = user("admin", d1);
		signIn(admin);
		record(admin, "1");
		User cat = user("cat", d1);
		User ann = user("ann", d1);
		User bob = user("bob", d1);
		ann.getEmployee().setEmpOfficephone("5550100");
		// The phone change on the managed employee must be flushed before the DAO's native query
		// can see it.
		session().flush();
		assertEquals(set(ann.getId()), page(true, null, "5550100"));

		QueryParam param = new QueryParam();
		param.setPageSize(1);
		List<Long> pages = new ArrayList<Long>();
		// Pages of size 1 at indexes 0 to 2 give one user each in ascending username order, ann,
		// bob, cat, and admin never appears.
		for (int i = 0; i < 3; i++) {
			param.setPageIndex(i);
			pages.addAll(idsOf(accReditUserDao.findAccreditPageBy(param, true).getData()));
		}
		assertEquals(Arrays.asList(ann.getId(), bob.getId(), cat.getId()), pages);
		param.setPageIndex(3);
		// Index 3 lies past the last page: the total is still 3, but the data is null rather than
		// an empty list.
		IPage<User> page = accReditUserDao.findAccreditPageBy(param, true);
		assertEquals(3, page.getTotal());
		assertNull(page.getData());
	}
}
