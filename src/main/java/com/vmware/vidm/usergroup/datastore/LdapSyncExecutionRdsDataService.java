/*
 * Stores and reads LDAP sync executions and their child rows (users, groups, alerts, DN-only
 * groups) through five JPA repositories, running repository calls on the dbOperationsExecutor.
 * Reads cast entity results to model interfaces, and the single-execution reads can attach alerts
 * serialized as JSON key args. Writes save the execution first, then copy its generated internal
 * id into every child record before saving the children, so that order must be kept. startSync is
 * blocking and synchronized: it refuses to start when the directory config already has an
 * in-progress execution. updateAliveTime and checkForInterruptedSyncExecutions pass timestamps to
 * the repository so it can record heartbeats and mark stale executions interrupted.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionAlertDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupNameOnlyDnDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionUserDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionWithCountsDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionAlert;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroup;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionGroupNameOnlyDn;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionUser;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionsWithTotalCount;
import com.vmware.vidm.usergroup.model.broker.connector.SyncResultAlertLevel;

import io.vertx.core.json.JsonObject;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * RDS implementation of the data service {@link LdapSyncExecutionDataService}
 *
 */
@Service
public class LdapSyncExecutionRdsDataService extends AbstractRdsDataService implements LdapSyncExecutionDataService {

   /**
    * The validation message shared by save, saveExecution and startSync when the execution has no
    * uuid.
    */
   private static final String NO_ID_ERROR_MESSAGE = "Cannot save an ldap sync status without an id.";
   private static final Logger log = LoggerFactory.getLogger(LdapSyncExecutionRdsDataService.class);
   private final LdapSyncExecutionRepository repository;
   private final LdapSyncExecutionUserRepository repositoryUser;
   private final LdapSyncExecutionGroupRepository repositoryGroup;
   private final LdapSyncExecutionAlertRepository repositoryAlert;
   private final LdapSyncExecutionGroupNameOnlyDnRepository repositoryGroupNameOnlyDn;
   private final ContextPassingExecutor executor;
   /**
    * The age in seconds used to build the interrupted-execution cutoff; it defaults to 60 when the
    * property is absent. The field is not final, because Spring injects it after construction.
    */
   @Value("${usergroup.interrupted.sync.execution.timeout.seconds:60}")
   int interruptedSyncExecutionTimeoutSeconds;

   @Autowired
   public LdapSyncExecutionRdsDataService(LdapSyncExecutionRepository repository,
                                          LdapSyncExecutionUserRepository repositoryUser,
                                          LdapSyncExecutionGroupRepository repositoryGroup,
                                          LdapSyncExecutionAlertRepository repositoryAlert,
                                          LdapSyncExecutionGroupNameOnlyDnRepository repositoryGroupNameOnlyDn,
                                          @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
      this.repository = repository;
      this.repositoryUser = repositoryUser;
      this.repositoryGroup = repositoryGroup;
      this.repositoryAlert = repositoryAlert;
      this.repositoryGroupNameOnlyDn = repositoryGroupNameOnlyDn;
      this.executor = executor;
   }
   
   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> get(String tenantId, UUID dirConfigId,
         UUID syncExecutionUuid, boolean expanded) {
      // Repository failures here are not passed through convertAndThrow, unlike getAll and the
      // user and group listings.
      return CompletableFuture.supplyAsync(() ->
            repository.get(tenantId, dirConfigId, syncExecutionUuid).map(LdapSyncExecutionWithCounts.class::cast), executor)
            .thenApply(syncExecutionOptional -> expandedKeyArgs(syncExecutionOptional, expanded));
   }

   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLast(String tenantId, UUID dirConfigId, boolean expanded) {
      return CompletableFuture.supplyAsync(() ->
            repository.getLast(tenantId, dirConfigId).map(LdapSyncExecutionWithCounts.class::cast), executor)
            .thenApply(syncExecutionOptional -> expandedKeyArgs(syncExecutionOptional, expanded));
   }

   /**
    * Runs inside thenApply, so the alert query executes on whichever thread completes the lookup.
    * It fills the found execution in place and returns the same Optional; when expanded is false
    * or nothing was found, the Optional is returned untouched.
    */
   private Optional<LdapSyncExecutionWithCounts> expandedKeyArgs(Optional<LdapSyncExecutionWithCounts> syncExecutionOptional, boolean expanded) {
      if(expanded && syncExecutionOptional.isPresent()) {
         List<LdapSyncExecutionAlertDb> alerts = repositoryAlert.getBySyncExecutionId(syncExecutionOptional.get().getInternalId());
         ArrayList<String> keyArgs = new ArrayList<>();

         // Each alert is serialized as a JSON string holding its level, type and key args
         for(LdapSyncExecutionAlertDb alertDb : alerts) {
            JsonObject alertJson = new JsonObject();
            // The stored level number is used as an index into SyncResultAlertLevel.values(). For
            // example, a stored 0 yields the first constant's name, and a number past the last
            // constant throws ArrayIndexOutOfBoundsException.
            alertJson.put("level", SyncResultAlertLevel.values()[alertDb.getLevel().intValue()].name());
            alertJson.put("type", alertDb.getType());
            alertJson.put("keyArgs", alertDb.getKeyArgsArray());
            keyArgs.add(alertJson.toString());
         }
         // An execution with no alerts gets an empty array, not null, when expanded is requested.
         syncExecutionOptional.get().setKeyArgs(keyArgs.toArray(new String[0]));
      }

      return syncExecutionOptional;
   }

   @Override
   public CompletableFuture<LdapSyncExecutionsWithTotalCount> getAll(final String tenantId, final UUID dirConfigId, final Pageable page) {
      return CompletableFuture.supplyAsync(() -> {
         // The Page carries both the requested slice and the count across all pages. For example,
         // a page size of 10 over 25 executions gives 10 items and a totalCount of 25.
         final Page<LdapSyncExecutionWithCountsDb> ldapSyncExecutionWithCountsPage = repository.getAll(tenantId, dirConfigId, page);
         final List<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts = ldapSyncExecutionWithCountsPage.getContent()
               .stream()
               .map(LdapSyncExecutionWithCounts.class::cast).collect(Collectors.toList());
         final Long totalCount = ldapSyncExecutionWithCountsPage.getTotalElements();

         return new LdapSyncExecutionsWithTotalCount(totalCount, ldapSyncExecutionWithCounts);
      }, executor).exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<LdapSyncExecutionUser>> getSyncUsers(String tenantId, UUID dirConfigId,
         UUID syncExecutionUuid, final Pageable page) {
      // Only the page content is returned; unlike getAll, the total count is dropped.
      return CompletableFuture.supplyAsync(() ->
            repository.getUsers(tenantId, dirConfigId, syncExecutionUuid, page), executor)
            .thenApply(pageDb -> pageDb.stream()
               .map(LdapSyncExecutionUser.class::cast).collect(Collectors.toList())
            ).exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<LdapSyncExecutionGroup>> getSyncGroups(String tenantId, UUID dirConfigId,
         UUID syncExecutionUuid, final Pageable page) {
      return CompletableFuture.supplyAsync(() ->
            repository.getGroups(tenantId, dirConfigId, syncExecutionUuid, page), executor)
            .thenApply(pageDb -> pageDb.stream()
               .map(LdapSyncExecutionGroup.class::cast).collect(Collectors.toList())
            ).exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<LdapSyncExecution> save(LdapSyncExecution ldapSyncExecution,
                                                    List<? extends LdapSyncExecutionUser> userOperations,
                                                    List<? extends LdapSyncExecutionGroup> groupOperations,
                                                    List<? extends LdapSyncExecutionAlert> alerts,
                                                    List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns) {
      // A missing uuid is rejected before anything is written.
      if (ldapSyncExecution.getSyncExecutionUuid() == null) {
         return CompletableFutures.failed(
               new IllegalArgumentException(NO_ID_ERROR_MESSAGE));
      }

      // The execution is saved first, so the returned entity carries the generated internal id
      // that the children need. withLastUpdated stamps the current UTC time before the save.
      return CompletableFuture
            .supplyAsync(() -> repository.save((LdapSyncExecutionDb)ldapSyncExecution.withLastUpdated(LocalDateTime.now(Clock.systemUTC()))), executor)
            .exceptionally(this::convertAndThrow)
            .thenApply((savedLdapSyncExecution) -> {
                  // Every child gets the parent's internal id as its syncExecutionId. For example,
                  // a saved execution with internal id 42 makes all users, groups, alerts and DN
                  // rows point to 42.
                  for (LdapSyncExecutionUser operation : userOperations) {
                     operation.setSyncExecutionId(savedLdapSyncExecution.getInternalId());
                  }
                  for (LdapSyncExecutionGroup operation : groupOperations) {
                     operation.setSyncExecutionId(savedLdapSyncExecution.getInternalId());
                  }
                  for (LdapSyncExecutionAlert alert : alerts) {
                     alert.setSyncExecutionId(savedLdapSyncExecution.getInternalId());
                  }

                  for (LdapSyncExecutionGroupNameOnlyDn groupNameOnlyDn : groupNameOnlyDns) {
                     groupNameOnlyDn.setSyncExecutionId(savedLdapSyncExecution.getInternalId());
                  }

                  // Children are saved in the order users, groups, alerts, DN-only groups. If a
                  // cast or a saveAll throws, the future completes exceptionally, the parent row
                  // is already written, and the later lists are not saved.
                  repositoryUser.saveAll(userOperations.stream().map(LdapSyncExecutionUserDb.class::cast).collect(Collectors.toList()));
                  repositoryGroup.saveAll(groupOperations.stream().map(LdapSyncExecutionGroupDb.class::cast).collect(Collectors.toList()));
                  repositoryAlert.saveAll(alerts.stream().map(LdapSyncExecutionAlertDb.class::cast).collect(Collectors.toList()));
                  repositoryGroupNameOnlyDn.saveAll(groupNameOnlyDns.stream().map(LdapSyncExecutionGroupNameOnlyDnDb.class::cast).collect(Collectors.toList()));
                  return savedLdapSyncExecution;
            });
   }

   /**
    * Same parent save and id propagation as save, but only DN-only group rows are stored as
    * children.
    */
   public CompletableFuture<LdapSyncExecution> saveExecution(LdapSyncExecution ldapSyncExecution,
           List<? extends LdapSyncExecutionGroupNameOnlyDn> groupNameOnlyDns) {
      if (ldapSyncExecution.getSyncExecutionUuid() == null) {
         return CompletableFutures.failed(
               new IllegalArgumentException(NO_ID_ERROR_MESSAGE));
      }

      return CompletableFuture
            .supplyAsync(() -> repository.save((LdapSyncExecutionDb)ldapSyncExecution.withLastUpdated(LocalDateTime.now(Clock.systemUTC()))), executor)
            .exceptionally(this::convertAndThrow)
            .thenApply((savedLdapSyncExecution) -> {
               for (LdapSyncExecutionGroupNameOnlyDn groupNameOnlyDn : groupNameOnlyDns) {
                  groupNameOnlyDn.setSyncExecutionId(savedLdapSyncExecution.getInternalId());
               }
               repositoryGroupNameOnlyDn.saveAll(groupNameOnlyDns.stream().map(LdapSyncExecutionGroupNameOnlyDnDb.class::cast).collect(Collectors.toList()));
               return savedLdapSyncExecution;
            });
   }

   /**
    * synchronized keeps two calls on this instance from both passing the in-progress check before
    * either has saved.
    */
   @Override
   @Transactional
   public synchronized LdapSyncExecution startSync(LdapSyncExecution ldapSyncExecution) {
      if (ldapSyncExecution.getSyncExecutionUuid() == null) {
         throw new IllegalArgumentException(NO_ID_ERROR_MESSAGE);
      }

      // The lookup is for the execution's own directory config, whose id is unique across tenants.
      // Returns null when that directory already has an execution in progress, so callers must
      // treat null as not started.
      final Optional<LdapSyncExecutionDb> ldapSyncExecutionFound = repository.findLdapSyncExecutionByDirectoryConfigIdAndStatus(
            ldapSyncExecution.getDirectoryConfigId(), LdapSyncExecutionType.INPROGRESS);
      if (ldapSyncExecutionFound.isPresent()) {
         return null;
      }
      // get() blocks until the save finishes, so the method can hand back the saved entity
      // synchronously.
      try {
         return CompletableFuture
               .supplyAsync(() -> repository.save((LdapSyncExecutionDb)ldapSyncExecution.withLastUpdated(LocalDateTime.now(Clock.systemUTC()))), executor)
               .exceptionally(this::convertAndThrow)
               .thenApply((savedLdapSyncExecution) -> savedLdapSyncExecution).get();
      } catch (InterruptedException e) {
         log.error("Error while waiting to complete save sync execution", e);
         // Restores the interrupt flag that the blocking get() cleared, so code further up can
         // still see the interruption.
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         log.error("Error while waiting to complete save sync execution", e);
         // A runtime cause is rethrown as is, so callers see its original type; any other cause is
         // wrapped in IllegalStateException.
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException("Error while waiting to complete save sync execution", e.getCause());
      }
      // Null is also returned when the wait was interrupted. In that case the error is only logged.
      return null;
   }

   @Override
   public void finalizeSync(Integer syncExecutionInternalId) {
      // Runs on the caller's thread rather than the executor, and returns nothing.
      repository.finalizeSync(syncExecutionInternalId);

   }

   @Override
   public void updateAliveTime(final Integer syncExecutionInternalId) {
      // Records the current UTC time as the execution's heartbeat, synchronously on the caller's
      // thread.
      repository.updateAliveTime(syncExecutionInternalId, LocalDateTime.now(Clock.systemUTC()));
   }

   /**
    * Get the last completed LDAP sync execution for a directory config
    *
    * @param tenantId     tenant id
    * @param dirConfigId  the uuid of the directory config
    * @param expanded     is expand key args required
    * @return the last completed sync execution
    */
   @Override
   public CompletableFuture<Optional<LdapSyncExecutionWithCounts>> getLastCompletedSyncExecution(String tenantId,
         UUID dirConfigId, boolean expanded) {
      return CompletableFuture.supplyAsync(() ->
            repository.getLastCompletedSyncExecution(tenantId, dirConfigId).map(LdapSyncExecutionWithCounts.class::cast), executor)
            .thenApply(syncExecutionOptional -> expandedKeyArgs(syncExecutionOptional, expanded));
   }

   @Override
   public CompletableFuture<Integer> shouldRunDiffSyncForDirConfigId(Integer dirConfigId, Integer fullSyncFrequency) {
      // Returns whatever Integer the repository computes, with no validation of either argument.
      return CompletableFuture.supplyAsync(() -> repository.shouldRunDiffSyncForDirConfigId(dirConfigId, fullSyncFrequency), executor);
   }

   @Override
   public CompletableFuture<Void> checkForInterruptedSyncExecutions() {
      log.debug("Check for interrupted sync executions");
      // The cutoff is taken when the method is called, not when the executor runs the update. For
      // example, at 12:00:00 with the default of 60 seconds, the cutoff is 11:59:00.
      LocalDateTime lastUpdatedTimeBefore = LocalDateTime.now(Clock.systemUTC()).minusSeconds(interruptedSyncExecutionTimeoutSeconds);

      return CompletableFuture.supplyAsync(() ->
            repository.updateInterruptedStatus(lastUpdatedTimeBefore), executor)
            .thenAccept(updatedRows -> {
               // updatedRows is the count the repository reports for rows marked interrupted; zero
               // only produces a debug line.
               if (updatedRows > 0) {
                  log.warn("{} executions in progress timed out", updatedRows);
               } else {
                  log.debug("No executions found to have been in progress");
               }
            });
   }
}
