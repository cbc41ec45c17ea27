/*
 * Defines the operations on LDAP sync execution records of a tenant's directory. It covers looking
 * up single executions or pages of them with counts, paging through the users and groups an
 * execution touched, and persisting an execution together with its related records. Reads and
 * saves return CompletableFuture. The sync lifecycle calls run synchronously and address an
 * execution by an Integer internal id instead of the tenant and UUID pair that the reads use.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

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

import javax.validation.Valid;

import org.springframework.data.domain.Pageable;

public interface LdapSyncExecutionService {
   CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLast(String tenantId, UUID directoryUuid, boolean expanded);

   CompletableFuture<Optional<LdapSyncExecutionWithCounts>> get(String tenantId, UUID directoryUuid, UUID syncExecutionUuid, boolean expanded);

   /**
    * Unlike the user and group listings, this page result carries a total count alongside the
    * executions.
    */
   CompletableFuture<LdapSyncExecutionsWithTotalCount> getAll(String tenantId, UUID directoryUuid, final Pageable page);

   CompletableFuture<List<LdapSyncExecutionUser>> getSyncUsers(String tenantId, UUID directoryUuid, UUID syncExecutionUuid, final Pageable page);

   CompletableFuture<List<LdapSyncExecutionGroup>> getSyncGroups(String tenantId, UUID directoryUuid, UUID syncExecutionUuid, final Pageable page);

   CompletableFuture<LdapSyncExecution> save(
      @Valid LdapSyncExecution ldapSyncExecution,
      List<? extends LdapSyncExecutionUser> userOperations,
      List<? extends LdapSyncExecutionGroup> groupOperations,
      List<? extends LdapSyncExecutionAlert> alerts,
      List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns);

   CompletableFuture<LdapSyncExecution> saveExecution(
         @Valid LdapSyncExecution ldapSyncExecution,
         List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns);

   LdapSyncExecution startSync(@Valid LdapSyncExecution ldapSyncExecution);

   /**
    * finalizeSync and updateAliveTime return nothing, so their failures can only surface as thrown
    * exceptions.
    */
   void finalizeSync(Integer syncExecutionInternalId);

   void updateAliveTime(Integer syncExecutionInternalId);

   CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLastCompletedSyncExecution(String tenantId, UUID dirConfigId,
                                                                                          boolean expanded);
}
