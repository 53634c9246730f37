/*
 * Maps an employee to TM_EMPLOYEE; a user account points at one, and user searches filter on its
 * name, code, phone and department code.
 */
package com.sf.module.organization.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "TM_EMPLOYEE")
public class Employee {

	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "EMP_ID")
	private Long id;

	/**
	 * The tests page users by this with a pattern the caller supplies, where ANN% matches ann emp
	 * regardless of case.
	 */
	@Column(name = "EMP_NAME")
	private String empName;

	/**
	 * Matched ignoring case, so e-ANN finds E-ann.
	 */
	@Column(name = "EMP_CODE")
	private String empCode;

	/**
	 * Accredit listings in the tests filter users by this phone.
	 */
	@Column(name = "EMP_OFFICEPHONE")
	private String empOfficephone;

	/** The code of the employee's department. */
	@Column(name = "DEPT_CODE")
	private String deptCode;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmpName() {
		return empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	public void setEmpCode(String empCode) {
		this.empCode = empCode;
	}

	public void setEmpOfficephone(String empOfficephone) {
		this.empOfficephone = empOfficephone;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
