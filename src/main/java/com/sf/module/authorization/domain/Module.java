/*
 * Maps a node of the module tree to TS_MODULE, where each node refers to its parent row through
 * PARENT_ID.
 */
package com.sf.module.authorization.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "TS_MODULE")
public class Module {

	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "MODULE_ID")
	private Long id;

	@Column(name = "MODULE_CODE")
	private String code;

	/**
	 * Null for a root; the tests build roots this way and expect child lookups to return only
	 * direct children.
	 */
	@ManyToOne
	@JoinColumn(name = "PARENT_ID")
	private Module parent;

	/**
	 * The tests mark application-type modules with 2 and ordinary children with 1.
	 */
	@Column(name = "TYPE_FLAG")
	private Integer typeFlag;

	public Long getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Module getParent() {
		return parent;
	}

	public void setParent(Module parent) {
		this.parent = parent;
	}

	public void setTypeFlag(Integer typeFlag) {
		this.typeFlag = typeFlag;
	}
}
