/*
 * Raised when a base DN is missing. withGenericMessage uses the private key constant, while the
 * public constructor lets callers supply any other key instead.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryConfigMissingRequiredBaseDnException extends FormattableRuntimeException {

    private static final String KEY_BASEDN_REQUIRED = "ldapdirectoryconfig.base.dn.required";

    public LdapDirectoryConfigMissingRequiredBaseDnException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectoryConfigMissingRequiredBaseDnException withGenericMessage() {
        return new LdapDirectoryConfigMissingRequiredBaseDnException(KEY_BASEDN_REQUIRED);
    }
}
