package com.vmware.vidm.federation.datastore;

import com.vmware.vidm.federation.datastore.model.LoginContextDbEntry;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Store of serialized login contexts, keyed by login context id and owned by a tenant.
 */
public interface LoginContextDataService {

    /**
     * A new, unsaved entry of the type the store persists.
     */
    LoginContextDbEntry newLoginContextDbEntry();

    /**
     * Empty when the context does not exist or belongs to another tenant.
     */
    CompletableFuture<Optional<LoginContextDbEntry>> get(String tenantId, UUID loginContextId);

    /**
     * Fails with LoginContextDbEntryNotFoundException when the context does not exist.
     */
    CompletableFuture<Void> delete(String tenantId, UUID loginContextId);

    /**
     * Saves the entry, replacing a stored context with the same id.
     */
    CompletableFuture<Void> add(LoginContextDbEntry loginContext);
}
