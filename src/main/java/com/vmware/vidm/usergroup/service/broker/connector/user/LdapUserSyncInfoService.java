/*
 * Contract for reading and replacing a directory's user-sync settings asynchronously, addressed by
 * directory config id and tenant id. The update takes the new settings and returns the resulting
 * settings.
 */
package com.vmware.vidm.usergroup.service.broker.connector.user;

import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LdapUserSyncInfoService {
    CompletableFuture<LdapUserSyncInfoResult> updateLdapUserSyncInfo(
            LdapUserSyncInfoResult ldapUserSyncInfoResult, UUID directoryConfigId, String tenantId);

    CompletableFuture<LdapUserSyncInfoResult> getLdapUserSyncInfo(UUID directoryConfigId, String tenantId);
}
