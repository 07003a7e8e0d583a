/*
 * Adds one more write-only attribute to Patch, so the same setters fill both the firmware element
 * and patch elements.
 */
package com.evmero.upgrade.Objects;

/**
 * Plain holder for the attributes of the main firmware element: a Patch's attributes and the
 * customerId; each value is the raw attribute string, null when absent.
 */
public class Firmware extends Patch {
	private String customerId = null;

	public void setCustomerId(String customerId){
		this.customerId = customerId;
	}
}
