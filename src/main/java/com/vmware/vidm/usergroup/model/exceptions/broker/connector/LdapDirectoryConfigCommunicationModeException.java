/*
 * Raised when no communication mode is given; the public no-argument constructor always uses the
 * single required-mode key, and no factory exists.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryConfigCommunicationModeException extends FormattableRuntimeException {

	public static final String MSG_KEY_DIRECTORY_COMMUNICATION_MODE_REQUIRED = "ldapdirectoryconfig.communication.mode.required";

	public LdapDirectoryConfigCommunicationModeException() {
		super(MSG_KEY_DIRECTORY_COMMUNICATION_MODE_REQUIRED);
	}

}
