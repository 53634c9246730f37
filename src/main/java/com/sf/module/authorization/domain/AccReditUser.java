/*
 * Persists one accredit record per row in TS_ACCREDIT_USER, keyed by a sequence-generated id and
 * pointing at its user by a plain id rather than an entity link.
 */
package com.sf.module.authorization.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** An accredit record: the user may administer the departments and roles accredited to it. */
@Entity
@Table(name = "TS_ACCREDIT_USER")
public class AccReditUser {

	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "ACCREDIT_ID")
	private Long id;

	@Column(name = "USER_ID")
	private Long userId;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "OPERATE_TM")
	private Date operateTm;

	/**
	 * The tests treat a record whose used time lies in the past as expired, and a lookup by user
	 * id then finds nothing.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "USED_TM")
	private Date usedTm;

	/**
	 * Write-only here; the tests store "1" or "0", and in their non-manager listing a user whose
	 * record has type "0" is left out.
	 */
	@Column(name = "TYPE_CODE")
	private String typeCode;

	public Long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getOperateTm() {
		return operateTm;
	}

	public void setOperateTm(Date operateTm) {
		this.operateTm = operateTm;
	}

	public Date getUsedTm() {
		return usedTm;
	}

	public void setUsedTm(Date usedTm) {
		this.usedTm = usedTm;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
}
