/*
 * Declares one asynchronous read that, given a tenant id and a directory UUID, completes with that
 * directory's DirectoryDomains.
 */
package com.vmware.vidm.dirsynclib.gateway.operations;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.eds.domain.DirectoryDomains;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface DirectoryDomainOperations {
   public CompletableFuture<DirectoryDomains> getAllDomains(String tenantId, UUID directoryId);
}
