/*
 * Declares storage for LDAP sync executions and their per-user, per-group, alert and DN detail
 * rows, plus lifecycle calls for a running sync. Most methods return CompletableFutures, but
 * startSync, finalizeSync and updateAliveTime are synchronous and refer to a run by an Integer
 * execution id. Reads address executions by tenant, directory UUID and sync UUID, and several take
 * a flag choosing whether deleted groups and users are included.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionAlert;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroup;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroupNameOnlyDn;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionUser;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionsWithTotalCount;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Pageable;

public interface LdapSyncExecutionDataService {
    /**
     * The boolean flag also appears on getLast and getLastCompletedSyncExecution.
     */
    CompletableFuture<Optional<LdapSyncExecutionWithCounts>> get(String tenant, UUID directoryId, UUID syncId, boolean includeDeletedGroupsAndUsers);
    CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLast(String tenant, UUID directoryId, boolean includeDeletedGroupsAndUsers);
    CompletableFuture<LdapSyncExecutionsWithTotalCount> getAll(final String tenant, final UUID directoryId, final Pageable pageable);
    /**
     * Both detail getters page with a Pageable but return plain lists, not pages.
     */
    CompletableFuture<List<LdapSyncExecutionUser>> getSyncUsers(String tenant, UUID directoryId, UUID syncId, final Pageable pageable);
    CompletableFuture<List<LdapSyncExecutionGroup>> getSyncGroups(String tenant, UUID directoryId, UUID syncId, final Pageable pageable);

    /**
     * The lists use wildcards (? extends ...), so lists of subtypes can be passed without copying
     * them into lists of the base types.
     */
    CompletableFuture<LdapSyncExecution> save(
            LdapSyncExecution syncExecution,
            List<? extends LdapSyncExecutionUser> syncExecutionUsers,
            List<? extends LdapSyncExecutionGroup> syncExecutionGroup,
            List<? extends LdapSyncExecutionAlert> syncExecutionAlerts,
            List<? extends LdapSyncExecutionGroupNameOnlyDn> syncExecutionGroupNameOnlyDns
    );

    /**
     * Lighter save taking only the execution and its group name-only DN rows, without user, group
     * or alert lists.
     */
    CompletableFuture<LdapSyncExecution> saveExecution(
    		final LdapSyncExecution syncExecution,
    		final List<? extends LdapSyncExecutionGroupNameOnlyDn> syncExecutionGroupNameOnlyDns);	

    /**
     * Synchronous, unlike the reads and saves; finalizeSync and updateAliveTime then refer to a
     * run by its Integer executionId.
     */
    LdapSyncExecution startSync(LdapSyncExecution syncExecution);
    void finalizeSync(Integer executionId);
    void updateAliveTime(final Integer executionId);
    
    CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLastCompletedSyncExecution(String tenantId,
            UUID directoryConfigId, boolean includeDeletedGroupsAndUsers);

    /**
     * Returns an Integer, not a Boolean, for the Integer config id and profile id.
     */
    CompletableFuture<Integer> shouldRunDiffSyncForDirConfigId(Integer dirConfigId, Integer lastSyncProfileInternalId);
    /**
     * Takes no arguments, so it is not scoped to a tenant or directory.
     */
    CompletableFuture<Void> checkForInterruptedSyncExecutions();
}
