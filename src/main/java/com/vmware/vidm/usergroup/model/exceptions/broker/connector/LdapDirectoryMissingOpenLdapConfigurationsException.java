/*
 * Raised when required OpenLDAP settings are absent. withGenericMessage supplies the private
 * generic key, and the public constructor stays available for callers who want a different key;
 * neither attaches parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryMissingOpenLdapConfigurationsException extends FormattableRuntimeException {

    private static final String KEY_BROKER_OPEN_LDAP_MISSING_CONFIGURATIONS_GENERIC_MESSAGE = "ldap.broker.open.ldap.missing.configurations.generic.message";

    public LdapDirectoryMissingOpenLdapConfigurationsException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectoryMissingOpenLdapConfigurationsException withGenericMessage() {
        return new LdapDirectoryMissingOpenLdapConfigurationsException(KEY_BROKER_OPEN_LDAP_MISSING_CONFIGURATIONS_GENERIC_MESSAGE);
    }
}
