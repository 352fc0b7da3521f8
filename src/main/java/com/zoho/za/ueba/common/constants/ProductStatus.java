/*
 * Lists product check stages, each pairing a code from 0 to 5 with a lowercase key; both fields
 * are public and assignable.
 */
package com.zoho.za.ueba.common.constants;

public enum ProductStatus {

	Install(0, "install"),
	Integration(1, "integration"),
	Running(2, "running"),
	BuildNumber(3, "buildNumber"),
	Complete(4, "complete"),
	UnKnown(5, "unknown");

	public int statusValue;
	public String statusName;

	private ProductStatus(int statusValue, String statusName) {
		this.statusValue = statusValue;
		this.statusName = statusName;
	}

}
