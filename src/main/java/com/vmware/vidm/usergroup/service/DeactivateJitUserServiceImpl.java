package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.TenantConfigurationDataService;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Service to deactivate JIT user based on the deactivate policy
 */
@Service
public class DeactivateJitUserServiceImpl implements DeactivateJitUserService {
   /**
    * SCIM name used to locate the tenant's active attribute definition. The same name is searched
    * both for the update id and for the audit.
    */
   @VisibleForTesting
   static final String SCIM_USER_ACTIVE_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User:active";
   private static final Logger log = LoggerFactory.getLogger(DeactivateJitUserServiceImpl.class);
   private final UserDataService userDataService;
   private ContextPassingExecutor executor;
   private TenantConfigurationDataService tenantConfigurationDataService;
   private DirectoryService directoryService;
   private AttributeDefinitionAliasService attributeAliasService;
   private AuditService auditService;

   public DeactivateJitUserServiceImpl(
         TenantConfigurationDataService tenantConfigurationDataService,
         DirectoryService directoryService,
         @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
         UserDataService userDataService,
         AttributeDefinitionAliasService attributeAliasService,
         AuditService auditService) {
      this.tenantConfigurationDataService = tenantConfigurationDataService;
      this.executor = executor;
      this.directoryService = directoryService;
      this.userDataService = userDataService;
      this.attributeAliasService = attributeAliasService;
      this.auditService = auditService;
   }

   /**
    * Service to deactivate users in JIT directories
    *
    * @param tenantId tenantID
    */
   @Override
   public CompletableFuture<Void> deactivateJitUser(String tenantId) {
      log.info("Deactivating Jit user tasks");
      // This blocks the calling thread until the tenant configuration has been read.
      final Optional<TenantConfiguration> optTenantConfiguration =
            getTenantConfiguration(tenantId).join();
      if (optTenantConfiguration.isEmpty()) {
         log.info("No tenant configuration found for tenant: {}", tenantId);
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }
      var tenantConfiguration = optTenantConfiguration.get();
      var deactivateJitUserPolicy = tenantConfiguration.getDeactivateJitUser();
      // The enabled flag is a Boolean object; both null and false count as disabled.
      if (deactivateJitUserPolicy == null
            || !Boolean.TRUE.equals(deactivateJitUserPolicy.isEnabled())) {
         log.info("TenantConfiguration: DeactivateJitUser policy is not present or not enabled");
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }
      // Check whether policy creation time + dormancy threshold has passed from now or not
      LocalDateTime creationTime = tenantConfiguration.getCreatedDate();
      log.info("TenantConfiguration policy creation time {} ", creationTime);
      if (!checkPolicyWithDormancyThreshold(creationTime, deactivateJitUserPolicy)) {
         log.info("Dormancy Threshold not elapsed after policy creation, "
               + "skip applying the deactivate policy");
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }

      List<Directory> directories = getJitDirectories(tenantId, executor).join();
      log.info("Number of JIT directories: {} found for tenant: {}", directories.size(), tenantId);
      // With no JIT directories, the attribute definition lookup below never runs, so a tenant
      // without the active attribute does not fail here.
      if (directories.isEmpty()) {
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }

      // This blocks. If no definition carries the SCIM active attribute name, join throws,
      // wrapping the IllegalStateException, and no directory is processed.
      Integer activeAttributeDefinitionId = getUserActiveAttributeDefinitionId(tenantId).join();

      List<CompletableFuture<Void>> futures = new ArrayList<>();
      // Directories are started together, and each runs its own page loop independently.
      directories.forEach(directory -> {
         CompletableFuture<Void> future = deactivateJitUsersByDirectory(directory,
               deactivateJitUserPolicy, activeAttributeDefinitionId);
         futures.add(future);
      });

      CompletableFuture<Void>[] AllFeatures = futures.toArray(new CompletableFuture[0]);
      CompletableFuture<List<Void>> results =
            CompletableFuture
                  .allOf(AllFeatures)
                  .thenApply((v) -> futures.stream().map(CompletableFuture::join)
                        .collect(Collectors.toList()))
                  .thenApply(Function.identity());
      // This blocks until every directory has finished, so the returned future is already
      // complete. A failure in any directory surfaces here as a CompletionException from join
      // instead of as a failed future.
      results.join();
      return CompletableFutures.COMPLETED_VOID_FUTURE;
   }

   /**
    * Check whether the dormancy threshold elapsed after the JIT deactivation policy has created
    * @param policyTime deactivate JIT user policy created date time
    * @param deactivateJitUserConfig deactivate JIT user config
    * @return true if the dormancy threshold elapsed after the policy created
    * otherwise returns false
    */
   private boolean checkPolicyWithDormancyThreshold(LocalDateTime policyTime,
                                                 DeactivateJitUser deactivateJitUserConfig) {
      // Elapsed time is in whole minutes, the same unit as the dormancy threshold. For example, a
      // policy created 90 minutes ago with a threshold of 60 passes; at exactly 60 minutes it does
      // not, because the comparison is strict.
      long timeElapsedAfterCreation = (LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC)
            - policyTime.toEpochSecond(ZoneOffset.UTC))
            / 60;
      return ((int) timeElapsedAfterCreation > deactivateJitUserConfig.getDormancyThreshold());
   }

   /**
    * Retrieve the JIT directories from directory service.
    *
    * @param tenantId tenantID
    * @return list of JIT directory
    */
   private CompletableFuture<List<Directory>> getJitDirectories(String tenantId,
                                                                ContextPassingExecutor executor) {
      // Only directories of type JIT are kept. The continuation then moves onto the supplied
      // executor.
      return directoryService
            .getAll(tenantId, false)
            .thenApply(directories ->
                  directories.stream()
                        .filter(directory -> directory.getType().equals(DirectoryType.JIT))
                        .collect(Collectors.toList())
            ).thenApplyAsync(Function.identity(), executor);
   }

   /**
    * get the TenantConfiguration
    *
    * @param tenantId tenantId
    * @return the tenant configuration, if present
    */
   private CompletableFuture<Optional<TenantConfiguration>> getTenantConfiguration(
         String tenantId) {
      return tenantConfigurationDataService.get(tenantId);
   }

   /**
    * Retrieve the JIT users by JIT Directory and Deactivate them
    *
    * @param directory            JIT directory
    * @param deactivateJitUser    JIT user deactivate policy
    * @param activeAttributeDefinitionId The attribute definition ID for the active attribute.
    * @return completable future of void
    */
   private CompletableFuture<Void> deactivateJitUsersByDirectory(final Directory directory,
         final DeactivateJitUser deactivateJitUser, Integer activeAttributeDefinitionId) {

      // Users whose last login is before this instant count as dormant. For example, a threshold
      // of 1440 minutes moves the cutoff back 86400 seconds, or one day.
      var activeTimestamp = Timestamp.from(
            Instant.now().minusSeconds(deactivateJitUser.getDormancyThreshold() * 60L));
      log.info("LastLoginTime before Timestamp {} ", activeTimestamp);
      int pageIdx = 0;
      // Use pagination query to limit the number of users fetched from DB
      return userDataService.findUsersByDirectoryInternalIdAndLastLoginBefore(
                  directory.getTenantId(), directory.getInternalId(), activeTimestamp, activeAttributeDefinitionId,
                  PageRequest.of(pageIdx, 10))
            .thenCompose(userPage -> {
               // An empty page ends the loop for this directory.
               if (!userPage.hasContent()) {
                  log.info("No content found in User Page.");
                  return CompletableFutures.COMPLETED_VOID_FUTURE;
               }
               log.info("Deactivating {} users of tenant: {} directory: {} ",
                     userPage.getNumberOfElements(),
                     directory.getTenantId(), directory.getInternalId());
               return deactivateUsers(directory.getTenantId(), userPage.getContent(), activeAttributeDefinitionId)
                     .thenCompose(deactivatedCount -> {
                        // fetch next page if users to deactivate still present
                        if (userPage.hasNext()) {
                           // Each pass queries page 0 again rather than advancing the index, so
                           // repetition stops only when a page comes back empty or reports no next
                           // page.
                           return deactivateJitUsersByDirectory(directory,
                                 deactivateJitUser, activeAttributeDefinitionId);
                        }

                        log.info("Completing deactivating JIT user tasks");

                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                     });
            });
   }

   /**
    * Gets all the user attribute definitions and returns the active attribute id from them.
    * @return the user active attribute definition id; fails with IllegalStateException if not found.
    */
   private CompletableFuture<Integer> getUserActiveAttributeDefinitionId(String tenantId) {
      return attributeAliasService.getUserAttributeDefinitions(tenantId)
            .thenApply(this::getUserActiveAttributeDefinitionId);
   }

   /**
    * Returns the active attribute definition id from list adList.
    *
    * @return active user attribute definition id.
    * @throws IllegalStateException if not found.
    */
   private Integer getUserActiveAttributeDefinitionId(List<AttributeDefinition> adList) {
      // The first definition with the SCIM active attribute name is used.
      final var attributeDefinition = adList.stream()
            .filter(ad -> ad.getScimAttributeName().equals(SCIM_USER_ACTIVE_SCHEMA))
            .findFirst();
      log.info("Found attributeDefinition {}",
           attributeDefinition.isEmpty() ? null : attributeDefinition.get().toString());
      return attributeDefinition
            .map(AttributeDefinition::getInternalId)
            .orElseThrow(() -> new IllegalStateException("No AttributeDefinitions found."));
   }

   /**
    * Returns the user active AttributeDefinition of the tenant.
    *
    * @return active user attribute definition, or an empty Optional if not found.
    */
   private Optional<AttributeDefinition> getUserActiveAttributeDefinition(String tenantId) {
      List<AttributeDefinition> adList = attributeAliasService.getUserAttributeDefinitions(tenantId).join();
      return adList.stream()
            .filter(ad -> ad.getScimAttributeName().equals(SCIM_USER_ACTIVE_SCHEMA))
            .findFirst();
   }

   /**
    * Deactivate users
    *
    * @param tenantId                    tenant ID
    * @param usersToDeactivate           users to deactivate
    * @param activeAttributeDefinitionId The attribute definition ID for the active attribute.
    */
   private CompletableFuture<Integer> deactivateUsers(String tenantId,
                                             List<User> usersToDeactivate,
                                             Integer activeAttributeDefinitionId) {
      log.info("Marking {} users inactive ", usersToDeactivate.size());
      // An empty list skips both the update and the audits.
      if (usersToDeactivate.isEmpty()) {
         return CompletableFuture.completedFuture(0);
      }
      return userDataService.updateUsersAttributeByUserIdIn(usersToDeactivate,
                  activeAttributeDefinitionId, "false")
            .thenComposeAsync(count -> auditUsersStatusUpdate(tenantId, usersToDeactivate), executor)
            .thenApply(v -> usersToDeactivate.size());
   }

   /**
    * Sends audits for all the user status update audits.
    * @param usersDeactivated The list of users to be audited.
    * @return completable future of void.
    */
   private CompletableFuture<Void> auditUsersStatusUpdate(String tenantId,
                                                                 List<User> usersDeactivated) {
      // This fetches the attribute definitions a second time and blocks on them. If the active
      // definition is missing, auditing is skipped with a warning rather than failing the
      // deactivation.
      var optActiveAttributeDefinition = getUserActiveAttributeDefinition(tenantId);
      if (optActiveAttributeDefinition.isEmpty()) {
         log.warn("No attribute definition found for {}, skipping audit.",
               SCIM_USER_ACTIVE_SCHEMA);
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }
      final var activeAttributeDefinition = optActiveAttributeDefinition.get();
      CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
      for (User deactivateUser : usersDeactivated) {
         // Audits run one after another, each starting when the previous finishes. The
         // exceptionally handler logs and swallows a failure, so one failed audit does not stop
         // the audits for the rest of the page.
         future = future.thenCompose(ignored ->
               auditUserStatusUpdate(deactivateUser, activeAttributeDefinition)
                     .exceptionally(ex -> {
                        log.error("Error auditing user status update user: {}",
                              deactivateUser.getUsername());
                        return null;
                     }));
      }
      return future;
   }

   /**
    * Audits the user status update.
    * @param deactivatedUser          The user that has been marked as inactive (before status update).
    * @param activeAttributeDefinition The active attribute definition.
    * @return completable future of void.
    */
   private CompletableFuture<Void> auditUserStatusUpdate(User deactivatedUser,
               AttributeDefinition activeAttributeDefinition) {
      // build and audit a minimal User object with only the required fields required for audit.
      User updatedUser = new UserDb()
            .withUsername(deactivatedUser.getUsername())
            .withExternalId(deactivatedUser.getExternalId());
      updatedUser = updatedUser.withProvisioningStatus(deactivatedUser.getProvisioningStatus())
            .withLastLoginTime(deactivatedUser.getLastLoginTime());
      // This mutates the caller's User so that it stands for the state before the update (active
      // true), while updatedUser stands for the state after it (active false); the audit is built
      // from this before/after pair.
      deactivatedUser.setAttributes(
            createAttributeListWithActiveAttribute(activeAttributeDefinition, Boolean.TRUE));
      updatedUser.setAttributes(
            createAttributeListWithActiveAttribute(activeAttributeDefinition, Boolean.FALSE));
      // The audit result is discarded, leaving a void future.
      return auditService.auditUserModification(updatedUser,
                  Optional.of(deactivatedUser), Audit.Type.UPDATE)
            .thenCompose(none -> CompletableFutures.COMPLETED_VOID_FUTURE);
   }

   /**
    * Creates an attribute list with an active attribute set to value {@code active}.
    * @param activeAttributeDefinition The active attribute definition.
    * @param active                    {@code true} if active attribute.
    * @return attributes list.
    */
   private List<UserAttribute> createAttributeListWithActiveAttribute(
         AttributeDefinition activeAttributeDefinition, Boolean active) {
      // The value is stored as the string "true" or "false", the same form as the "false" written
      // by the bulk update.
      var activeUserAttribute = new UserAttribute()
            .withUserAttributeDefinition(activeAttributeDefinition)
            .withSingleValue(active.toString());
      var attributes = new ArrayList<UserAttribute>();
      attributes.add(activeUserAttribute);
      return attributes;
   }
}
