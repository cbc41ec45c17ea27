/*
 * Unchecked exception the response-time aspect throws when a monitored method's result cannot be
 * timed.
 */
package com.vmware.vidm.federation.resource.metrics.utils;

public class MetricException extends RuntimeException {

	public MetricException(String msg) {
		super(msg);
	}
	
}
