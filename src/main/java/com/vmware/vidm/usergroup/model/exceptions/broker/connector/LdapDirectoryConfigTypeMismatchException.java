/*
 * Reports an LDAP directory configuration of the wrong type, storing the enum constant's name
 * under the type parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;

public class LdapDirectoryConfigTypeMismatchException extends FormattableRuntimeException {

	public static final String LDAP_DIRECTORY_CONFIG_TYPE_MISMATCH = "ldapdirectoryconfig.type.mismatch";

	public static final String PARAM_LDAP_DIRECTORY_CONFIG_TYPE = "type";

	private LdapDirectoryConfigTypeMismatchException(String messageKey) {
		super(messageKey);
	}

	/**
	 * type.name() is called before anything is attached, so a null type fails here with
	 * NullPointerException instead of producing this exception.
	 */
	public static LdapDirectoryConfigTypeMismatchException withLdapDirectoryConfigType(LdapDirectoryConfigType type) {
		return (LdapDirectoryConfigTypeMismatchException) new LdapDirectoryConfigTypeMismatchException(LDAP_DIRECTORY_CONFIG_TYPE_MISMATCH)
				.addParameter(PARAM_LDAP_DIRECTORY_CONFIG_TYPE, type.name());
	}

}
