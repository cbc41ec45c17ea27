/*
 * Single-key error for a failed LDAP bind; the private constructor leaves withGenericMessage as
 * the only way to create one.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryBindingException extends FormattableRuntimeException {

	public static final String KEY_BINDING_FAILURE = "ldap.binding.failure";

	private LdapDirectoryBindingException(String messageKey) {
		super(messageKey);
	}

	public static LdapDirectoryBindingException withGenericMessage() {
		return new LdapDirectoryBindingException(KEY_BINDING_FAILURE);
	}
}
