package com.vmware.vidm.accesscontrol.exceptions;

/**
 * An exception class used to indicate that a rule set notification has failed
 *
 */
public class RuleSetNotificationException extends RuntimeException {

	/**
	 * Carries only the message text and no cause, so any failure details must go into the message.
	 */
	public RuleSetNotificationException(String message) {
		super(message);
	}

}
