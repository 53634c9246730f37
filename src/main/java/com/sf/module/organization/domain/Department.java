/*
 * Maps a department to TM_DEPARTMENT; users refer to it by its id and employees by its code.
 */
package com.sf.module.organization.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "TM_DEPARTMENT")
public class Department {

	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "DEPT_ID")
	private Long id;

	/**
	 * The tests expect user searches to match this code ignoring case, so d1 finds D1.
	 */
	@Column(name = "DEPT_CODE")
	private String deptCode;

	public Long getId() {
		return id;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
