/*
 * Maps a named role to TS_ROLE and supports shallow copies.
 */
package com.sf.module.authorization.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "TS_ROLE")
public class Role implements Cloneable {

	@Id
	@GeneratedValue(generator = "SEQ_ID")
	@SequenceGenerator(name = "SEQ_ID", sequenceName = "SEQ_ID")
	@Column(name = "ROLE_ID")
	private Long id;

	@Column(name = "ROLE_NAME")
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Object.clone copies the fields shallowly; since the class is Cloneable the checked exception
	 * cannot arise, so it is rethrown unchecked rather than declared.
	 */
	@Override
	public Role clone() {
		try {
			return (Role) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
