/*
 * Declares asynchronous save, update and lookup for LDAP directory sync profiles; a profile is
 * found by tenant and directory UUID, and a Long profile id leads to an LDAP directory config.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LdapDirectorySyncProfileDataService {
    CompletableFuture<Optional<LdapDirectorySyncProfile>> getByDirectoryUuid(String tenant, UUID id);
    /**
     * Takes a Long sync profile id and returns a config rather than a profile.
     */
    CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigByIdSyncProfile(Long idSyncProfile);
    CompletableFuture<LdapDirectorySyncProfile> save(LdapDirectorySyncProfile syncProfile);
    CompletableFuture<LdapDirectorySyncProfile> update(LdapDirectorySyncProfile syncProfile);
}
