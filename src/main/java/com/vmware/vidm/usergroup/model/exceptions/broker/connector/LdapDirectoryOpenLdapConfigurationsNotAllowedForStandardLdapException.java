/*
 * Built with a single generic disallowed-configurations key through withGenericMessage, and the
 * public constructor also accepts any other key. The key constant is private, so only this class
 * can name it, and neither path attaches parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException extends FormattableRuntimeException {

    private static final String KEY_BROKER_OPEN_LDAP_PRESENT_CONFIGURATIONS_DISALLOWED_GENERIC_MESSAGE = "ldapdirectoryconfig.configurations.disallowed.generic.message";

    public LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException withGenericMessage() {
        return new LdapDirectoryOpenLdapConfigurationsNotAllowedForStandardLdapException(KEY_BROKER_OPEN_LDAP_PRESENT_CONFIGURATIONS_DISALLOWED_GENERIC_MESSAGE);
    }
}
