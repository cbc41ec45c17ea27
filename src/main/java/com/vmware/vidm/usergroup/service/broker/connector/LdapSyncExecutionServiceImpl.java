/*
 * Implements the LDAP sync execution service as a Spring bean that forwards every call, with the
 * same arguments, to LdapSyncExecutionDataService and returns its result unchanged. No validation,
 * mapping or error handling happens here, so futures, Optionals and exceptions all originate in
 * the data service.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.datastore.LdapSyncExecutionDataService;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so callers depend on the interface and receive this delegating
 * implementation.
 */
@Service
public class LdapSyncExecutionServiceImpl implements LdapSyncExecutionService {

   /**
    * The single collaborator; every method here forwards to it.
    */
   private final LdapSyncExecutionDataService ldapSyncExecutionDataService;

   /**
    * Constructor injection keeps the field final, so it is set once and never replaced.
    */
   @Autowired
   public LdapSyncExecutionServiceImpl(
      LdapSyncExecutionDataService ldapSyncExecutionDataService
   ) {
      this.ldapSyncExecutionDataService = ldapSyncExecutionDataService;
   }

   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLast(
         String tenantId,
         UUID directoryUuid,
         boolean expanded
   ) {
      // The expanded flag is passed through unchanged; what it adds to the result is decided by
      // the data service.
      return ldapSyncExecutionDataService.getLast(tenantId, directoryUuid, expanded);
   }

   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> get(String tenantId,
                                                                       UUID directoryUuid,
                                                                       UUID syncExecutionUuid,
                                                                       boolean expanded) {
      // The future holds an Optional, so callers must handle the case where nothing is returned
      // for the given tenant, directory and execution UUID.
      return ldapSyncExecutionDataService.get(tenantId, directoryUuid, syncExecutionUuid, expanded);
   }

   @Override
   public CompletableFuture<LdapSyncExecutionsWithTotalCount> getAll(final String tenantId, final UUID directoryUuid, final Pageable page) {
      // Paging and the total count both come from the data service; the Pageable is not inspected
      // here.
      return ldapSyncExecutionDataService.getAll(tenantId, directoryUuid, page);
   }

   @Override
   public CompletableFuture<List<LdapSyncExecutionUser>> getSyncUsers(String tenantId, UUID directoryUuid, UUID syncExecutionUuid, final Pageable page) {
      // Users are returned for the requested page only, with no total count, unlike getAll.
      return ldapSyncExecutionDataService.getSyncUsers(tenantId, directoryUuid, syncExecutionUuid, page);
   }

   @Override
   public CompletableFuture<List<LdapSyncExecutionGroup>> getSyncGroups(String tenantId, UUID directoryUuid, UUID syncExecutionUuid, final Pageable page) {
      // Groups follow the same paging rule as getSyncUsers.
      return ldapSyncExecutionDataService.getSyncGroups(tenantId, directoryUuid, syncExecutionUuid, page);
   }

   @Override
   public CompletableFuture<LdapSyncExecution> save(
      LdapSyncExecution ldapSyncExecution,
      List<? extends LdapSyncExecutionUser> userOperations,
      List<? extends LdapSyncExecutionGroup> groupOperations,
      List<? extends LdapSyncExecutionAlert> alerts,
      List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns
   ) {
      // All four lists go to the data service in one call, so the execution and its related
      // records are handed over together.
      return ldapSyncExecutionDataService.save(ldapSyncExecution, userOperations, groupOperations, alerts, groupNameOnlyDns);
   }

   @Override
   public CompletableFuture<LdapSyncExecution> saveExecution(
         LdapSyncExecution ldapSyncExecution,
         List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns
   ) {
      // Passes the execution with its group name-only DNs but no user, group or alert operations.
      return ldapSyncExecutionDataService.saveExecution(ldapSyncExecution, groupNameOnlyDns);
   }

   @Override
   public LdapSyncExecution startSync(@Valid LdapSyncExecution ldapSyncExecution) {
      // Unlike the other write paths this is synchronous and returns the execution directly.
      return ldapSyncExecutionDataService.startSync(ldapSyncExecution);
   }

   @Override
   public void finalizeSync(Integer syncExecutionInternalId) {
      // Keyed by the Integer internal id, not the UUIDs used by the read methods.
      ldapSyncExecutionDataService.finalizeSync(syncExecutionInternalId);
   }

   @Override
   public void updateAliveTime(Integer syncExecutionInternalId) {
      // Also synchronous and keyed by the internal id; any failure is thrown straight to the
      // caller.
      ldapSyncExecutionDataService.updateAliveTime(syncExecutionInternalId);
   }

   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLastCompletedSyncExecution(String tenantId,
                                                                                                 UUID dirConfigId,
                                                                                                 boolean expanded) {
      // The directory is identified by dirConfigId here, in the same position that directoryUuid
      // takes in getLast.
      return ldapSyncExecutionDataService.getLastCompletedSyncExecution(tenantId, dirConfigId, expanded);
   }
}
