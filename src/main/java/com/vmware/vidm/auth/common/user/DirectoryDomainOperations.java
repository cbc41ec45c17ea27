/*
 * Declares an asynchronous lookup of one tenant's directory-domain associations, delivered as a
 * future instead of blocking.
 */
package com.vmware.vidm.auth.common.user;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.DirectoryDomainAssociations;

import java.util.concurrent.CompletableFuture;

public interface DirectoryDomainOperations {
    CompletableFuture<DirectoryDomainAssociations> getDirectoryDomainAssociationsForTenant(String tenantId);
}
