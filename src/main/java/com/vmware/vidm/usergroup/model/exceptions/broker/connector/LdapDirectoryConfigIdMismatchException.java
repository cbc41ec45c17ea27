/*
 * Reports that an LDAP directory configuration id does not match, carrying the offending UUID
 * under the id parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class LdapDirectoryConfigIdMismatchException extends FormattableRuntimeException {

	public static final String LDAP_DIRECTORY_CONFIG_ID_MISMATCH = "ldapdirectoryconfig.id.mismatch";

	public static final String PARAM_LDAP_DIRECTORY_CONFIG_ID = "id";

	private LdapDirectoryConfigIdMismatchException(String messageKey) {
		super(messageKey);
	}

	/**
	 * This is the only entry point, since the constructor is private; no check is made on the UUID
	 * before it is attached.
	 */
	public static LdapDirectoryConfigIdMismatchException withLdapDirectoryConfigUuId(UUID uuid) {
		return (LdapDirectoryConfigIdMismatchException) new LdapDirectoryConfigIdMismatchException(LDAP_DIRECTORY_CONFIG_ID_MISMATCH)
				.addParameter(PARAM_LDAP_DIRECTORY_CONFIG_ID, uuid);
	}

}
