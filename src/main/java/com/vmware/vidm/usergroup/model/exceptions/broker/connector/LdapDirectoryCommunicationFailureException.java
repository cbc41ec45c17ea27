/*
 * Reports failures to reach an LDAP directory, with one factory per failure kind: unreachable host
 * and port, unknown host, refused connection, timeout, refused handshake, or a generic fallback.
 * Only withSocket attaches parameters; the rest carry just their key. The private constructor
 * keeps every instance on one of these six keys.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryCommunicationFailureException extends FormattableRuntimeException {

	public static final String KEY_DIRECTORY_HOST_UNREACHABLE_EXCEPTION = "ldap.directory.host.unreachable";

	public static final String KEY_GENERIC_MESSAGE = "ldap.directory.communication.generic.message";

	public static final String KEY_UNKNOWN_HOST = "ldap.unknown.host";

	public static final String KEY_CONNECTION_REFUSED = "ldap.connection.refused";

	public static final String KEY_CONNECTION_TIMEOUT = "ldap.connection.timeout";

	public static final String KEY_HANDSHAKE_REFUSED = "ldap.handshake.refused";

	private LdapDirectoryCommunicationFailureException(String messageKey) {
		super(messageKey);
	}

	/**
	 * Records host and port under the parameter names DirectoryHost and DirectoryPort, which are
	 * written inline rather than kept as constants, so message templates must use exactly these
	 * spellings. The cast assumes addParameter returns an instance of this class.
	 */
	public static LdapDirectoryCommunicationFailureException withSocket(final String directoryHost,
			final int directoryPort) {
		return (LdapDirectoryCommunicationFailureException) new LdapDirectoryCommunicationFailureException(KEY_DIRECTORY_HOST_UNREACHABLE_EXCEPTION)
				.addParameter("DirectoryHost", directoryHost).addParameter("DirectoryPort", directoryPort);
	}

	public static LdapDirectoryCommunicationFailureException withGenericMessage() {
		return new LdapDirectoryCommunicationFailureException(KEY_GENERIC_MESSAGE);
	}

	public static LdapDirectoryCommunicationFailureException withUnknownHost() {

		return new LdapDirectoryCommunicationFailureException(
				KEY_UNKNOWN_HOST);
	}

	public static LdapDirectoryCommunicationFailureException withConnectionRefused() {

		return new LdapDirectoryCommunicationFailureException(
				KEY_CONNECTION_REFUSED);
	}

	public static LdapDirectoryCommunicationFailureException withConnectionTimeout() {

		return new LdapDirectoryCommunicationFailureException(
				KEY_CONNECTION_TIMEOUT);
	}

	public static LdapDirectoryCommunicationFailureException withHandshakeRefused() {

		return new LdapDirectoryCommunicationFailureException(
				KEY_HANDSHAKE_REFUSED);
	}

}
