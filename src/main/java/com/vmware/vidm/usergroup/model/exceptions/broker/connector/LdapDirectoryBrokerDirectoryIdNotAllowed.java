/*
 * Reports that a broker directory id is not allowed for an LDAP directory, as a runtime exception
 * carrying a fixed message key and the rejected id.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class LdapDirectoryBrokerDirectoryIdNotAllowed extends FormattableRuntimeException {

	public static final String KEY_BROKER_ID_NOT_ALLOWED_EXCEPTION = "broker.directory.id.not.allowed";

	/**
	 * The same generic "id" spelling appears in other directory exceptions, so a reader cannot
	 * tell these apart by parameter name alone.
	 */
	public static final String BROKER_DIR_ID = "id";

	/**
	 * Private, so withDirectoryId is the only way to build one, and every instance carries the id
	 * parameter.
	 */
	private LdapDirectoryBrokerDirectoryIdNotAllowed(String messageKey) {
		super(messageKey);
	}

	/**
	 * Stores the UUID object itself, not its string form, under the generic parameter name "id".
	 */
	public static LdapDirectoryBrokerDirectoryIdNotAllowed withDirectoryId(UUID id) {
		return (LdapDirectoryBrokerDirectoryIdNotAllowed) new LdapDirectoryBrokerDirectoryIdNotAllowed(KEY_BROKER_ID_NOT_ALLOWED_EXCEPTION).addParameter(BROKER_DIR_ID,
				id);
	}

}
