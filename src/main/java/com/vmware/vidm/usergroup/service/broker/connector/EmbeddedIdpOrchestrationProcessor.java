/*
 * Declares asynchronous setup of an embedded identity provider from a validated LDAP directory
 * configuration. Setup uses either a sync profile result plus realm name, or an existing named
 * directory, and each completes with a UUID.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;

import jakarta.validation.Valid;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface EmbeddedIdpOrchestrationProcessor {
    CompletableFuture<UUID>orchestrateEmbeddedIdpSetup(@Valid final LdapDirectoryConfig ldapDirectoryConfig,
                                                                   final LdapDirectorySyncProfileResult syncProfileResult,
                                                                   final String realmName);

    /**
     * Takes only the existing directory's name, with no sync profile or realm name.
     */
    CompletableFuture<UUID>orchestrateLdapSetupWithExistingDirectory(@Valid final LdapDirectoryConfig ldapDirectoryConfig, final String directoryName);

}
