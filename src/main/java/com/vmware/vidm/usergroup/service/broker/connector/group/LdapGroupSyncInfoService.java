/*
 * Declares asynchronous read and update of group sync info; getLdapGroupSyncInfo takes the
 * directory id before the tenant id.
 */
package com.vmware.vidm.usergroup.service.broker.connector.group;

import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface LdapGroupSyncInfoService {
    CompletableFuture<LdapGroupSyncInfo> updateLdapGroupSyncInfo(LdapGroupSyncInfo ldapGroupSyncInfo);

    CompletableFuture<LdapGroupSyncInfo> getLdapGroupSyncInfo(UUID dirConfigId, String tenantId);
}
