/*
 * Maps a login account to TS_USER, tying it to an employee and a department and carrying its
 * status and change times.
 */
package com.sf.module.authorization.domain;

import com.sf.module.organization.domain.Department;
import com.sf.module.organization.domain.Employee;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "TS_USER")
public class User {

	/**
	 * Assigned from the SEQ_ID sequence when the entity is saved.
	 */
	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "USER_ID")
	private Long id;

	@Column(name = "USERNAME")
	private String username;

	/**
	 * Has no setter; the tests see it change only through the DAO's password update, which stores
	 * a value other than the plain text given.
	 */
	@Column(name = "PASSWORD")
	private String password;

	/**
	 * The tests use the values enable, disable, lock and root; users with root are left out of
	 * accredit listings.
	 */
	@Column(name = "STATUS")
	private String statusFlag;

	@ManyToOne
	@JoinColumn(name = "EMP_ID")
	private Employee employee;

	/**
	 * The account's own department, kept apart from the department code held on the employee.
	 */
	@ManyToOne
	@JoinColumn(name = "DEPT_ID")
	private Department dept;

	/** The department that saveUserForOwnDepts links; not a column. */
	@Transient
	private Long deptId;

	/**
	 * The tests expect the password update to set this time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "MODIFIED_TM")
	private Date modifiedTm;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PWD_MODIFIED_TM")
	private Date pwdModifiedTm;

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public String getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Department getDept() {
		return dept;
	}

	public void setDept(Department dept) {
		this.dept = dept;
	}

	public Long getDeptId() {
		return deptId;
	}

	public void setDeptId(Long deptId) {
		this.deptId = deptId;
	}

	public Date getModifiedTm() {
		return modifiedTm;
	}
}
