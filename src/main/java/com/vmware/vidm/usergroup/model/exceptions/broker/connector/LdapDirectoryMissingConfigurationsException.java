/*
 * Reports a missing domain controller setting, with one factory for the port and one for the host.
 * Both keys are private, so code elsewhere cannot refer to them, though the public constructor
 * accepts any key a caller passes.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectoryMissingConfigurationsException extends FormattableRuntimeException {

    private static final String LDAP_CONFIG_DIRECTORY_DOMAIN_CONTROLLER_PORT_REQUIRED = "ldapdirectoryconfig.domain.controller.port.required";
    private static final String LDAP_CONFIG_DIRECTORY_DOMAIN_CONTROLLER_HOST_REQUIRED = "ldapdirectoryconfig.domain.controller.host.required";

    public LdapDirectoryMissingConfigurationsException(String messageKey) {
        super(messageKey);
    }

    /**
     * Neither factory attaches parameters, so the key alone identifies which field is missing.
     */
    public static LdapDirectoryMissingConfigurationsException withDomainControllerPort() {
        return new LdapDirectoryMissingConfigurationsException(LDAP_CONFIG_DIRECTORY_DOMAIN_CONTROLLER_PORT_REQUIRED);
    }

    public static LdapDirectoryMissingConfigurationsException withDomainControllerHost() {
        return new LdapDirectoryMissingConfigurationsException(LDAP_CONFIG_DIRECTORY_DOMAIN_CONTROLLER_HOST_REQUIRED);
    }
}
