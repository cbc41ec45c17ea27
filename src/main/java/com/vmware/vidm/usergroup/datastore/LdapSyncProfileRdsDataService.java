/*
 * Saves LDAP sync profiles through LdapSyncProfileRepository on the dbOperationsExecutor and hands
 * back a CompletableFuture, with repository errors passed through the inherited convertAndThrow.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncProfileDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncProfile;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LdapSyncProfileRdsDataService extends AbstractRdsDataService implements LdapSyncProfileDataService {

    private final LdapSyncProfileRepository repository;

    private final ContextPassingExecutor executor;

    @Autowired
    public LdapSyncProfileRdsDataService(
                    final LdapSyncProfileRepository repository,
                    @Qualifier("dbOperationsExecutor")
                    final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<LdapSyncProfile> save(LdapSyncProfile ldapSyncProfile) {
        // A null UUID fails the future at once, without any database call.
        if (ldapSyncProfile.getUuid() == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot save an LDAP sync profile without an id."));
        }
        // The cast expects the LdapSyncProfileDb entity; any other LdapSyncProfile throws
        // ClassCastException here on the caller's thread, not as a failed future.
        LdapSyncProfileDb syncProfileDb = (LdapSyncProfileDb) ldapSyncProfile;
        // The save runs on the injected executor; thenApply with identity only widens the saved
        // entity back to LdapSyncProfile.
        return CompletableFuture.supplyAsync(() -> repository.save(syncProfileDb), executor)
                        .exceptionally(this::convertAndThrow)
                        .<LdapSyncProfile>thenApply(Function.identity());
    }
}
