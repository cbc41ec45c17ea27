/*
 * Reports a user that could not be found in LDAP. The only factory stores the identifier under the
 * inline parameter name UserIdentifier, which message templates must match exactly.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryUserNotFoundException extends FormattableRuntimeException {

	public static final String KEY_USER_NOT_FOUND = "ldap.user.not.found";

	private LdapDirectoryUserNotFoundException(String messageKey) {
		super(messageKey);
	}

	public static LdapDirectoryUserNotFoundException withUserIdentifier(final String userIdentifier) {
		return (LdapDirectoryUserNotFoundException) new LdapDirectoryUserNotFoundException(KEY_USER_NOT_FOUND).addParameter("UserIdentifier",
				userIdentifier);
	}
}
