/*
 * Mutable holder of three long values, each set by the constructor and then read or replaced
 * through its own getter and setter, with no checks or links between them.
 */
package com.garsavo.opmw.containers;

public class Cellcast {

	private long primaryNumber;
	private long opriNumber;
	/**
	 * As a long, a value parsed from a digit string cannot keep any leading zeros.
	 */
	private long mobileNumber;

	public Cellcast(long primaryNumber, long opriNumber, long mobileNumber) {
		this.primaryNumber = primaryNumber;
		this.opriNumber = opriNumber;
		this.mobileNumber = mobileNumber;
	}

	public long getMobileNumber() {
		return mobileNumber;
	}

	public long getOpriNumber() {
		return opriNumber;
	}

	public long getPrimaryNumber() {
		return primaryNumber;
	}

	public void setMobileNumber(long mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public void setOpriNumber(long opriNumber) {
		this.opriNumber = opriNumber;
	}

	public void setPrimaryNumber(long primaryNumber) {
		this.primaryNumber = primaryNumber;
	}


}
