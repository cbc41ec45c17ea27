/*
 * Declares asynchronous create, read, update and delete for sync client configurations, keyed by
 * tenant and client id, plus a paged query by token expiry time.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Makes every parameter of these methods non-null by default under the JSR-305 convention, so
 * callers should not pass null.
 */
@ParametersAreNonnullByDefault
public interface SyncClientConfigurationDataService {
    /**
     * The result is an Optional, so callers handle an absent configuration without checking for
     * null.
     */
    CompletableFuture<Optional<SyncClientConfiguration>> get(String tenant, String clientId);
    CompletableFuture<List<SyncClientConfiguration>> getAll(String tenant);

    CompletableFuture<SyncClientConfiguration> save(SyncClientConfiguration syncClientConfiguration);
    CompletableFuture<SyncClientConfiguration> update(SyncClientConfiguration syncClientConfiguration);
    CompletableFuture<Void> delete(SyncClientConfiguration syncClientConfiguration);

    /**
     * Takes a LocalDateTime reference time and a Pageable instead of a tenant, and returns a
     * Spring Data Page.
     */
    CompletableFuture<Page<SyncClientConfiguration>> getAllSyncClientConfigsAfterTokenExpiry(LocalDateTime localDateTime, Pageable pageable);
}
