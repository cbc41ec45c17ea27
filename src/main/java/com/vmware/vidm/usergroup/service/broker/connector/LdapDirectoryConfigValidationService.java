/*
 * Declares one asynchronous validation step for an LDAP directory config.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;

import jakarta.validation.Valid;

import java.util.concurrent.CompletableFuture;

public interface LdapDirectoryConfigValidationService {
    /**
     * Two independent flags choose whether connectivity and domains are checked.
     */
    CompletableFuture<LdapDirectoryConfig> validateDirectory(@Valid LdapDirectoryConfig directoryConfig, boolean validateConnectivity, boolean validateDomains);
}
