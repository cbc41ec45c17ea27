package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * POJO that represents a detected fail safe event (where a configured fail safe limit is detected for a certain
 * operation).  It provides the actual count (the number that was detected) and details of each
 * operation (e.g. users that are being deleted).
 */
 public final class FailSafeEvent {
	private FailSafe failSafe;
	private int      actual;
	/**
	 * Starts as an empty list, so details can be added through getDetails without calling
	 * setDetails first.
	 */
	private List<FailSafeEventDetail> details = new ArrayList<FailSafeEventDetail>();

	
	public FailSafe getFailSafe() {
		return failSafe;
	}


	public int getActual() {
		return actual;
	}


	public List<FailSafeEventDetail> getDetails() {
		return details;
	}


	public void setFailSafe(FailSafe failSafe) {
		this.failSafe = failSafe;
	}


	public void setActual(int actual) {
		this.actual = actual;
	}


	/**
	 * Replaces the list reference as given, with no copy and no null check.
	 */
	public void setDetails(List<FailSafeEventDetail> details) {
		this.details = details;
	}


	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
