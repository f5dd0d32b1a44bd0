/*
 * A plain holder for one department name.
 */
package com.talmelia.mobileoa.bean;

public class Department {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
