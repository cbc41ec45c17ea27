/*
 * Spring component that implements DirectoryDomainOperations by delegating to the injected
 * DirectoryOperations client. It scopes that client to the given tenant and hands back its future
 * of domain associations without changing it, so completion and errors come straight from that
 * client.
 */
package com.vmware.vidm.auth.common.user;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.DirectoryDomainAssociations;
import com.vmware.workspace.directory.DirectoryOperations;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SaasDirectoryOperations implements DirectoryDomainOperations {
    private final DirectoryOperations directoryOperations;

    @Autowired
    public SaasDirectoryOperations(final DirectoryOperations directoryOperations) {
        this.directoryOperations = directoryOperations;
    }

    @Override
    public CompletableFuture<DirectoryDomainAssociations> getDirectoryDomainAssociationsForTenant(
        final String tenantId) {
        // The tenant id is passed through unchecked, and no result or failure is transformed here.
        return directoryOperations.forTenant(tenantId).getDirectoryDomainAssociations();
    }
}
