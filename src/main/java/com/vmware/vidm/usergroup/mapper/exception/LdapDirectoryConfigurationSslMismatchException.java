/*
 * Unchecked exception whose only constructor takes no arguments and always passes the one fixed
 * message key below to the formattable base class, with no parameters added.
 */
package com.vmware.vidm.usergroup.mapper.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryConfigurationSslMismatchException extends FormattableRuntimeException {

    public static final String LDAP_DIRECTORY_CONFIGURATION_SSL_MISMATCH_EXCEPTION = "ldapdirectoryconfig.primary.secondary.host.ssl.mismatch";

    public LdapDirectoryConfigurationSslMismatchException() {
        super(LDAP_DIRECTORY_CONFIGURATION_SSL_MISMATCH_EXCEPTION);
    }
}
