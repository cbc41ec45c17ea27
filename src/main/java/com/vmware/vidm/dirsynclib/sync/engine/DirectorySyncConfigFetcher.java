/*
 * Gives synchronous callers the sync profile, user attribute mappings, an organization config
 * parameter value and the photo sync schedule for a tenant or directory. Each method starts an
 * asynchronous FetchOperations call and continues it on the injected business-operations executor
 * with thenApplyAsync. It then passes the resulting future to CompletableFutures.block and returns
 * what that yields. The methods share no state beyond the two injected collaborators, and each
 * call stands alone.
 */
package com.vmware.vidm.dirsynclib.sync.engine;

import com.vmware.horizon.connector.management.model.syncprofile.PhotoSyncSchedule;
import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectoryPhotoSyncScheduleConfigMedia;
import com.vmware.horizon.tenant.rest.media.ConfigParameter;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DirectorySyncConfigFetcher {

    private final FetchOperations directoryOperations;

    private final ContextPassingExecutor executor;

    /**
     * The executor is chosen by bean name, so a bean named edsBusinessOperationsExecutor must
     * exist for this component to be created.
     */
    @Autowired
    public DirectorySyncConfigFetcher(
            final FetchOperations directoryOperations,
            @Qualifier("edsBusinessOperationsExecutor") final ContextPassingExecutor executor) {
        this.directoryOperations = directoryOperations;
        this.executor = executor;
    }

    public DirectorySyncProfileDto getDirectorySyncProfile(final String tenantId, final UUID directoryId) {
        // The identity mapping changes no value; it only makes the final stage run on the injected
        // executor rather than on whichever thread completed the fetch.
        return CompletableFutures.block(directoryOperations
            .getDirectorySyncProfileWithGroups(tenantId,directoryId)
            .thenApplyAsync(directoryList -> directoryList, executor));
    }

    public LdapUserAttributeMappingList getUserAttributeMappings(final String tenantId, final UUID directoryId) {
        return CompletableFutures.block(directoryOperations
            .getDirectoryUserAttributeMappings(tenantId, directoryId)
            .thenApplyAsync(directoryList -> directoryList, executor));
    }

    public String getOrgConfigParam(final String tenantId, final String orgConfigParamName) {
        // Only the parameter's value string is returned; the ConfigParameter wrapper is dropped
        // inside the executor stage.
        return CompletableFutures.block(directoryOperations
                .getOrgConfigParam(tenantId, orgConfigParamName)
                .thenApplyAsync(ConfigParameter::getValue, executor));
    }

    public PhotoSyncSchedule getPhotoSyncSchedule(final String tenantId, final UUID directoryId) {
        // The media wrapper is unwrapped on the executor, so callers receive the PhotoSyncSchedule
        // itself.
        return CompletableFutures.block(directoryOperations
                .getDirectoryPhotoSyncSchedule(tenantId, directoryId)
                .thenApplyAsync(DirectoryPhotoSyncScheduleConfigMedia::getPhotoSyncSchedule, executor));
    }

}
