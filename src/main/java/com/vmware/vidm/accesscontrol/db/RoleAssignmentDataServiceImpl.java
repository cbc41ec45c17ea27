/*
 * Stores, looks up and removes role assignments for three kinds of subject (users, groups and
 * clients), each kept in its own repository, and returns nearly all results as CompletableFutures
 * run on the injected database executor. The assign methods look for an existing row for the
 * subject and role and merge the request's resource groups into it, or save a new entity when none
 * matches. The unassign methods delete a row whose resources match the request exactly, or trim
 * resources from a partial match and save it. updateSubjectRoleAssignmentsAtomic applies the same
 * rules to a batch through a per-subject-type strategy and passes the final save and delete lists
 * to RoleAssignmentInternalService in one call. Most futures pass failures to convertAndThrow from
 * the base class. isRoleAssignedToSubject is the one query method that calls repositories on the
 * caller's thread.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.RoleAssignmentsDataService;
import com.vmware.vidm.accesscontrol.db.entity.BaseRoleAssignment;
import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.ResourceGroupDb;
import com.vmware.vidm.accesscontrol.db.entity.UserRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.repository.ClientRoleAssignmentRepository;
import com.vmware.vidm.accesscontrol.db.repository.GroupRoleAssignmentRepository;
import com.vmware.vidm.accesscontrol.db.repository.UserRoleAssignmentRepository;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean. Its repository, internal service and executor fields are
 * filled only by field autowiring and are never set in this class, so it has to come from the
 * container.
 */
@Service
@Nonnull
@TraceSubsegment
public class RoleAssignmentDataServiceImpl extends AbstractDataServiceImpl implements RoleAssignmentsDataService {

   private static final Logger log = LoggerFactory.getLogger(RoleAssignmentDataServiceImpl.class);
   /**
    * Prefix for the IllegalArgumentException message thrown by the three single-entity cast
    * helpers, followed by the runtime class of the rejected object.
    */
   private static final String UNSUPPORTED_ENTITY_TYPE_MSG = "Unsupported entity type: ";

   @Autowired
   private UserRoleAssignmentRepository userRoleAssignmentRepository;

   @Autowired
   private GroupRoleAssignmentRepository groupRoleAssignmentRepository;

   @Autowired
   private ClientRoleAssignmentRepository clientRoleAssignmentRepository;

   /**
    * Receives the final save and delete lists from updateSubjectRoleAssignmentsAtomic. Every other
    * write in this class goes straight to a repository.
    */
   @Autowired
   private RoleAssignmentInternalService roleAssignmentInternalService;

   /**
    * Every supplyAsync and thenApplyAsync here is given this executor, so repository calls run on
    * the dbOperationsExecutor bean rather than the common pool. Stages added with plain thenApply,
    * thenAccept or exceptionally run on whichever thread completes the previous stage.
    */
   @Autowired
   @Qualifier("dbOperationsExecutor")
   private ContextPassingExecutor executor;

   /**
    * Returns a new, unsaved user entity. assignRoleToUser rejects any other RoleAssignment
    * implementation, so callers build user requests from here.
    */
   @Override
   public RoleAssignment aUserRoleAssignment() {
      return new UserRoleAssignmentDb();
   }

   @Override
   public RoleAssignment aGroupRoleAssignment() {
      return new GroupRoleAssignmentDb();
   }

   @Override
   public RoleAssignment aClientRoleAssignment() {
      // Returns a new, unsaved client entity, the only type assignRoleToClient accepts.
      return new ClientRoleAssignmentDb();
   }

   @Override
   public CompletableFuture<RoleAssignment> assignRoleToUser(final String tenantId,
                                                             final UUID userId,
                                                             final String acct,
                                                             final RoleAssignment roleAssignment) {

      // The lookup and save both run on the db executor. The result of withAssignedDate is cast to
      // the user entity first, so a request of another type fails the future with
      // IllegalArgumentException before any query runs.
      return CompletableFuture.supplyAsync(() -> {
         UserRoleAssignmentDb userRoleAssignmentDb = asUserRoleAssignmentDb(roleAssignment.withAssignedDate());
         userRoleAssignmentDb.setUserId(userId);
         userRoleAssignmentDb.setAcct(acct);
         userRoleAssignmentDb.setTenantId(tenantId);

         // An existing row for the same tenant, user, acct and role is reused when either its
         // resource groups equal the request's or its expiry equals the request's, and the first
         // such row in repository order wins. For example, a stored row with groups {A} and no
         // expiry matches a request with groups {B} and no expiry through the expiry test alone.
         final Optional<RoleAssignment> currentAssignment =
                 userRoleAssignmentRepository.findAllByTenantIdAndUserIdAndAcctAndRoleId(tenantId, userId, acct, roleAssignment.getRoleId())
                         .stream()
                         .filter(existing -> Objects.equals(existing.getResourceGroups(), roleAssignment.getResourceGroups())
                                 || Objects.equals(existing.getExpiresAt(), roleAssignment.getExpiresAt()))
                         .findFirst();

         // A matched row gets the request's resource groups applied and is saved in place, and the
         // entity built above is then dropped. Without a match, that entity, now carrying user id,
         // acct and tenant, is saved as a new row.
         final RoleAssignment assignmentToSave = currentAssignment
                 .map(existingAssignment -> {
                    existingAssignment.applyResourceUpdatesFrom(roleAssignment.getResourceGroups());
                    return existingAssignment;
                 })
                 .orElse(userRoleAssignmentDb);

         // Rows from the lookup come back typed as RoleAssignment, so the cast restores the entity
         // type that save needs.
         return userRoleAssignmentRepository.save((UserRoleAssignmentDb) assignmentToSave);
      }, executor)
              .exceptionally(this::convertAndThrow)
              .thenApply(roleAssignmentDb -> {
                 // A null or empty resource group collection is logged as an empty set. Otherwise
                 // the resource ids of the saved groups are collected, and the set collapses
                 // duplicates.
                 Set<String> resourceGroupsIds = CollectionUtils.isEmpty(roleAssignmentDb.getResourceGroups()) ? Collections.emptySet() :
                         roleAssignmentDb.getResourceGroups().stream()
                                 .map(ResourceGroupDb::getResourceId).collect(Collectors.toSet());
                 log.debug("Successfully assigned role with roleId: {}, resourceGroupIds: {}, userId: {} and tenantId:{}", roleAssignmentDb.getRoleId(), resourceGroupsIds, roleAssignmentDb.getUserId(), roleAssignmentDb.getTenantId());
                 return roleAssignmentDb;
              });
   }

   @Override
   public CompletableFuture<Void> updateSubjectRoleAssignmentsAtomic(String tenantId,
                                                                  Subject subject,
                                                                  Set<RoleAssignment> roleAssignmentsToAdd,
                                                                  Set<RoleAssignment> roleAssignmentsToRemove) {

      // All reads and in-memory changes happen first inside this one task. This method issues no
      // repository write before the single performAtomicDbOperations call at the end.
      return CompletableFuture.runAsync(() -> {
         final SubjectType subjectType = subject.getType();
         // The strategy chosen here decides which repository serves every lookup, save and delete
         // below. An unsupported subject type fails the task with IllegalArgumentException.
         final InternalRoleAssignmentOperations repositoryOperations =
                 getRepositoryOperationsForSubjectType(subjectType);

         // Each item to add must be a BaseRoleAssignment, or the cast throws ClassCastException.
         // Each one becomes either an updated existing row or the request itself, and both carry a
         // fresh assigned date.
         final List<BaseRoleAssignment> assignmentsToPersist = roleAssignmentsToAdd.stream()
                 .map(ra -> transformAssignmentForPersistence(tenantId, subject, (BaseRoleAssignment) ra, repositoryOperations))
                 .collect(Collectors.toList());

         // Rows removed outright go to the delete list. Rows that only lose some resource groups
         // must be saved instead, so they are gathered separately.
         final List<BaseRoleAssignment> assignmentsToDelete = new ArrayList<>();
         final List<BaseRoleAssignment> assignmentsToUpdateResources = new ArrayList<>();

         for (RoleAssignment raToRemove : roleAssignmentsToRemove) {
            transformAssinmentsToRemove(tenantId, subject, subjectType, repositoryOperations, assignmentsToDelete, assignmentsToUpdateResources, raToRemove);
         }

         // Trimmed rows join the save list after the additions, so one save call persists new or
         // extended assignments and shrunk ones together.
         assignmentsToPersist.addAll(assignmentsToUpdateResources);
         // Perform atomic database operations through the internal service
         roleAssignmentInternalService.performAtomicDbOperations(repositoryOperations, assignmentsToPersist, assignmentsToDelete);

      }, executor);
   }

   /**
    * Handles one removal request by examining every stored row for the subject and role. A row
    * with exactly matching tenant, role and resource groups is queued for deletion. Otherwise, if
    * removeResourcesIfPresent returns true for the request's groups, the changed row is queued for
    * saving. A row for which it returns false goes in neither list. The subject name is passed as
    * the identifier, which only the user strategy uses, as the acct.
    */
   private void transformAssinmentsToRemove(String tenantId, Subject subject, SubjectType subjectType, InternalRoleAssignmentOperations repositoryOperations, List<BaseRoleAssignment> assignmentsToDelete, List<BaseRoleAssignment> assignmentsToUpdateResources, RoleAssignment raToRemove) {
      repositoryOperations.findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(
              tenantId, subject.getId(), subject.getName(), raToRemove.getRoleId()
      ).forEach(existingAssignment -> {
         // A null element in the lookup result is only logged and is neither deleted nor saved.
         if (existingAssignment != null) {
            if (isExactMatchForDelete(existingAssignment, raToRemove)) {
               assignmentsToDelete.add(existingAssignment);
            } else if (existingAssignment.removeResourcesIfPresent(raToRemove.getResourceGroups())) {
               assignmentsToUpdateResources.add(existingAssignment);
            }
         } else {
            log.warn("Attempted to remove role assignment for subject {} (type {}) role {} but it was not found in DB.",
                    subject.getName(), subjectType, raToRemove.getRoleId());
         }
      });
   }

   @Override
   public CompletableFuture<RoleAssignment> assignRoleToGroup(
           final String tenantId,
           final UUID groupId,
           final RoleAssignment roleAssignment) {

      // Same flow as assignRoleToUser but without an acct. The request must be a
      // GroupRoleAssignmentDb, and the lookup key is tenant, group and role.
      return CompletableFuture.supplyAsync(() -> {
               GroupRoleAssignmentDb groupRoleAssignmentDb = asGroupRoleAssignmentDb(roleAssignment.withAssignedDate());
               groupRoleAssignmentDb.setGroupId(groupId);
               groupRoleAssignmentDb.setTenantId(tenantId);

               // Same either-or match as for users: equal resource groups or equal expiry selects
               // the first existing row.
               final Optional<RoleAssignment> currentAssignment =
                       groupRoleAssignmentRepository.findAllByTenantIdAndGroupIdAndRoleId(tenantId, groupId, roleAssignment.getRoleId())
                               .stream()
                               .filter(existing -> Objects.equals(existing.getResourceGroups(), roleAssignment.getResourceGroups())
                                       || Objects.equals(existing.getExpiresAt(), roleAssignment.getExpiresAt()))
                               .findFirst();

               final RoleAssignment assignmentToSave = currentAssignment
                       .map(existingAssignment -> {
                          existingAssignment.applyResourceUpdatesFrom(roleAssignment.getResourceGroups());
                          return existingAssignment;
                       })
                       .orElse(groupRoleAssignmentDb);

               // Both a matched repository row and the new entity are cast back to the group
               // entity type for save.
               return groupRoleAssignmentRepository.save((GroupRoleAssignmentDb) assignmentToSave);
            },
            executor)
            .exceptionally(this::convertAndThrow)
            .thenApply((roleAssignmentDb) -> {
               // A null or empty group collection is logged as an empty set of resource ids.
               Set<String> resourceGroupsIds = CollectionUtils.isEmpty(roleAssignmentDb.getResourceGroups()) ? Collections.emptySet() :
                       roleAssignmentDb.getResourceGroups().stream()
                               .map(ResourceGroupDb::getResourceId).collect(Collectors.toSet());
               log.debug("Successfully assigned role with roleId: {}, resourceGroupId: {}, groupId: {} and tenantId: {}", roleAssignmentDb.getRoleId(), resourceGroupsIds, roleAssignmentDb.getGroupId(), roleAssignmentDb.getTenantId());
               return roleAssignmentDb;
            });
   }

   @Override
   public CompletableFuture<RoleAssignment> assignRoleToClient(
           final String tenantId,
           final UUID clientId,
           final RoleAssignment roleAssignment) {

      // Client counterpart of assignRoleToUser. The request must be a ClientRoleAssignmentDb, and
      // the lookup key is tenant, client and role.
      return CompletableFuture.supplyAsync(() -> {
         ClientRoleAssignmentDb clientRoleAssignmentDb = asClientRoleAssignmentDb(roleAssignment.withAssignedDate());
         clientRoleAssignmentDb.setClientId(clientId);
         clientRoleAssignmentDb.setTenantId(tenantId);


         // First stored client row whose resource groups or expiry equal the request's, if any.
         final Optional<RoleAssignment> currentAssignment =
                 clientRoleAssignmentRepository.findAllByTenantIdAndClientIdAndRoleId(tenantId, clientId, roleAssignment.getRoleId())
                         .stream()
                         .filter(existing -> Objects.equals(existing.getResourceGroups(), roleAssignment.getResourceGroups())
                                 || Objects.equals(existing.getExpiresAt(), roleAssignment.getExpiresAt()))
                         .findFirst();

         final RoleAssignment assignmentToSave = currentAssignment
                 .map(existingAssignment -> {
                    existingAssignment.applyResourceUpdatesFrom(roleAssignment.getResourceGroups());
                    return existingAssignment;
                 })
                 .orElse(clientRoleAssignmentDb);

         // Saves either the merged existing row or the new client entity built above.
         return clientRoleAssignmentRepository.save((ClientRoleAssignmentDb) assignmentToSave);
      }, executor)
              .exceptionally(this::convertAndThrow)
              .thenApply(roleAssignmentDb -> {

                 // Resource ids are collected only for logging; the saved entity itself is
                 // returned unchanged.
                 Set<String> resourceGroupsIds = CollectionUtils.isEmpty(roleAssignmentDb.getResourceGroups()) ? Collections.emptySet() :
                         roleAssignmentDb.getResourceGroups().stream()
                                 .map(ResourceGroupDb::getResourceId).collect(Collectors.toSet());
                 log.debug("Successfully assigned role with roleId: {}, resourceGroupId: {}, clientId: {} and tenantId: {}", roleAssignmentDb.getRoleId(), resourceGroupsIds, roleAssignmentDb.getClientId(), roleAssignmentDb.getTenantId());
                 return roleAssignmentDb;
              });

   }

   @Override
   public CompletableFuture<RoleAssignment> unassignRoleFromUser(
           final String tenantId,
           final UUID userId,
           final String acct,
           final RoleAssignment roleAssignment) {

      // Walks the stored rows for the tenant, user, acct and role in repository order and acts
      // only on the first row that qualifies. An exact match is deleted and returned as loaded. A
      // partial match whose removeResourcesIfPresent call returns true is saved, and the saved
      // entity is returned. Example: stored {A,B} with request {A,B} is deleted; with request {A}
      // it is not exact, so resource removal is tried instead.
      return CompletableFuture.supplyAsync(() -> {
                 final List<RoleAssignment> allByTenantIdAndUserIdAndAcctAndRoleId =
                         userRoleAssignmentRepository.findAllByTenantIdAndUserIdAndAcctAndRoleId(tenantId, userId, acct, roleAssignment.getRoleId());

                 for (RoleAssignment existingAssignment : allByTenantIdAndUserIdAndAcctAndRoleId) {
                    if (isExactMatchForDelete(existingAssignment, roleAssignment)) {
                       userRoleAssignmentRepository.delete(asUserRoleAssignmentDb(existingAssignment));
                       return existingAssignment;
                    } else if (existingAssignment.removeResourcesIfPresent(roleAssignment.getResourceGroups())) {
                       return userRoleAssignmentRepository.save(asUserRoleAssignmentDb(existingAssignment));
                    }
                 }
                 // When no row qualifies, the future completes with null rather than failing.
                 return null;
              },
              executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Void> unassignAllRolesFromUser(final String tenantId, final UUID userId, final String acct) {

      // Deletes every assignment that getUserRoles returns for the tenant and user. The delete
      // runs in a thenAccept stage chained to that lookup, not as a separate executor task.
      return getUserRoles(tenantId, userId)
              .thenAccept(roleAssignments -> userRoleAssignmentRepository.deleteAll(asUserRoleAssignmentDbList(roleAssignments)))
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Map<SubjectType, List<RoleAssignment>>> unassignRoleFromAll(final String tenantId, final RoleAssignment roleAssignment) {

      // The three subject kinds are queried and deleted in parallel tasks on the executor. Each
      // task returns the rows it deleted, keyed by its own subject type. Only the argument's role
      // id is read.
      CompletableFuture<Map<SubjectType, List<RoleAssignment>>> userRoleAssignmentsFuture = CompletableFuture.supplyAsync(() -> {
         final List<RoleAssignment> userRoleAssignmentsDb =
                 userRoleAssignmentRepository.findAllByTenantIdAndRoleId(tenantId, roleAssignment.getRoleId());

         userRoleAssignmentRepository.deleteAll(asUserRoleAssignmentDbList(userRoleAssignmentsDb));
         return Map.of(SubjectType.user, userRoleAssignmentsDb);
      }, executor);

      CompletableFuture<Map<SubjectType, List<RoleAssignment>>> groupRoleAssignmentsFuture = CompletableFuture.supplyAsync(() -> {
         final List<RoleAssignment> groupRoleAssignmentsDb =
                 groupRoleAssignmentRepository.findAllByTenantIdAndRoleId(tenantId, roleAssignment.getRoleId());

         groupRoleAssignmentRepository.deleteAll(asGroupRoleAssignmentDbList(groupRoleAssignmentsDb));
         return Map.of(SubjectType.group, groupRoleAssignmentsDb);
      }, executor);

      CompletableFuture<Map<SubjectType, List<RoleAssignment>>> clientRoleAssignmentsFuture = CompletableFuture.supplyAsync(() -> {
         final List<RoleAssignment> clientRoleAssignmentsDb =
                 clientRoleAssignmentRepository.findAllByTenantIdAndRoleId(tenantId, roleAssignment.getRoleId());

         clientRoleAssignmentRepository.deleteAll(asClientRoleAssignmentDbList(clientRoleAssignmentsDb));
         return Map.of(SubjectType.client, clientRoleAssignmentsDb);
      }, executor);

      // allOf completes only after all three tasks, so the join calls below never block. If any
      // task fails, the combining step is skipped and the failure reaches convertAndThrow.
      return CompletableFuture.allOf(
                      userRoleAssignmentsFuture,
                      groupRoleAssignmentsFuture,
                      clientRoleAssignmentsFuture)
              .thenApply(v -> { // once all the futures are done, combine the returned values in one enum map
                 // The keys are distinct, so the order of putAll calls does not matter. Example:
                 // two user rows, no group rows and one client row give user→two rows, group→empty
                 // list, client→one row.
                 Map<SubjectType, List<RoleAssignment>> combinedResults = new EnumMap<>(SubjectType.class);
                 combinedResults.putAll(userRoleAssignmentsFuture.join());
                 combinedResults.putAll(groupRoleAssignmentsFuture.join());
                 combinedResults.putAll(clientRoleAssignmentsFuture.join());

                 return combinedResults;
              })
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<RoleAssignment> unassignRoleFromGroup(
           final String tenantId,
           final UUID groupId,
           final RoleAssignment roleAssignment) {

      // Group counterpart of unassignRoleFromUser, keyed by tenant, group and role. The trimmed
      // row is cast directly instead of going through asGroupRoleAssignmentDb.
      return CompletableFuture.supplyAsync(() -> {
                 final List<RoleAssignment> allByTenantIdAndGroupIdAndRoleId =
                         groupRoleAssignmentRepository.findAllByTenantIdAndGroupIdAndRoleId(tenantId, groupId, roleAssignment.getRoleId());

                 for (RoleAssignment existingAssignment : allByTenantIdAndGroupIdAndRoleId) {
                    if (isExactMatchForDelete(existingAssignment, roleAssignment)) {
                       groupRoleAssignmentRepository.delete(asGroupRoleAssignmentDb(existingAssignment));
                       return existingAssignment;
                    } else if (existingAssignment.removeResourcesIfPresent(roleAssignment.getResourceGroups())) {
                       return groupRoleAssignmentRepository.save((GroupRoleAssignmentDb) existingAssignment);
                    }
                 }
                 return null;
              },
              executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Void> unassignAllRolesFromGroup(String tenantId, UUID groupId) {
      // Deletes every assignment getGroupRoles returns, in a stage chained to that lookup.
      return getGroupRoles(tenantId, groupId)
              .thenAccept(roleAssignments -> groupRoleAssignmentRepository.deleteAll(asGroupRoleAssignmentDbList(roleAssignments)))
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Void> unassignAllRolesFromClient(String tenantId, UUID clientId) {
      // Deletes every assignment getClientRoles returns, in a stage chained to that lookup.
      return getClientRoles(tenantId, clientId)
              .thenAccept(roleAssignments -> clientRoleAssignmentRepository.deleteAll(asClientRoleAssignmentDbList(roleAssignments)))
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<RoleAssignment> unassignRoleFromClient(
           final String tenantId,
           final UUID clientId,
           final RoleAssignment roleAssignment) {

      // Client counterpart of unassignRoleFromUser: the first exact match is deleted, or the first
      // partial match is trimmed and saved. If neither occurs, the result is null.
      return CompletableFuture.supplyAsync(() -> {
                 final List<RoleAssignment> allByTenantIdAndClientIdAndRoleId =
                         clientRoleAssignmentRepository.findAllByTenantIdAndClientIdAndRoleId(tenantId, clientId, roleAssignment.getRoleId());

                 for (RoleAssignment existingAssignment : allByTenantIdAndClientIdAndRoleId) {
                    if (isExactMatchForDelete(existingAssignment, roleAssignment)) {
                       clientRoleAssignmentRepository.delete(asClientRoleAssignmentDb(existingAssignment));
                       return existingAssignment;
                    } else if (existingAssignment.removeResourcesIfPresent(roleAssignment.getResourceGroups())) {
                       return clientRoleAssignmentRepository.save((ClientRoleAssignmentDb) existingAssignment);
                    }
                 }
                 return null;
              },
              executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getUserRoles(final String tenantId, final UUID userId) {

      // Returns every stored user assignment for the tenant, expired ones included.
      // getNotExpiredUserRoles is the filtered variant.
      return CompletableFuture.supplyAsync(() -> userRoleAssignmentRepository.findByUserIdAndTenantId(userId, tenantId), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getNotExpiredUserRoles(final String tenantId, final UUID userId) {

      // The current UTC time is passed as the cutoff; the comparison itself lives in the
      // repository query.
      return CompletableFuture.supplyAsync(() -> userRoleAssignmentRepository.findNotExpiredAssignmentsForUser(userId, tenantId, currentLocalDateTimeInUtc()), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Map<UUID, List<RoleAssignment>>> getUsersRoles(final String tenantId, final List<UUID> userIds) {

      return CompletableFuture.supplyAsync(() -> {
                 // Empty input returns an empty list without calling the repository, and the next
                 // stage turns it into an empty map.
                 if (userIds.isEmpty()) {
                    return Collections.emptyList();
                 }
                 // The next stage drops rows that are not UserRoleAssignmentDb and groups the rest
                 // by user id, so users without a live assignment are absent. Example: rows
                 // (u1,a), (u2,b), (u1,c) give {u1=[a,c], u2=[b]}.
                 return userRoleAssignmentRepository.findNotExpiredAssignmentsForUsers(tenantId, currentLocalDateTimeInUtc(), userIds);
              },
              executor)
              .thenApply(roleAssignments ->
                      roleAssignments.stream()
                              .filter(UserRoleAssignmentDb.class::isInstance)
                              .map(UserRoleAssignmentDb.class::cast)
                              .collect(Collectors.groupingBy(
                                      UserRoleAssignmentDb::getUserId,
                                      Collectors.mapping(ra -> (RoleAssignment) ra, Collectors.toList())
                              ))
              )
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getGroupRoles(final String tenantId, final UUID groupId) {

      // Returns every stored group assignment for the tenant, expired ones included.
      return CompletableFuture.supplyAsync(() -> groupRoleAssignmentRepository.findByGroupIdAndTenantId(groupId, tenantId), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getNotExpiredGroupRoles(final String tenantId, final UUID groupId) {

      // The cutoff is the current UTC time; expired group rows are filtered out by the repository
      // query.
      return CompletableFuture.supplyAsync(() -> groupRoleAssignmentRepository.findNotExpiredAssignmentsForGroup(groupId, tenantId, currentLocalDateTimeInUtc()), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getRolesForGroups(final String tenantId, final List<UUID> groupIds) {

      // The empty check runs on the caller's thread and returns an already completed future, so an
      // empty list starts no executor task and no query.
      if (groupIds.isEmpty()) {
         return CompletableFuture.completedFuture(Collections.emptyList());
      }

      // Returns the not-expired rows for all the given groups as one flat list, without grouping
      // by group.
      return CompletableFuture.supplyAsync(() -> groupRoleAssignmentRepository.findNotExpiredAssignmentsForGroups(tenantId, currentLocalDateTimeInUtc(), groupIds), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Map<UUID, List<RoleAssignment>>> getGroupsRoles(final String tenantId, final List<UUID> groupIds) {

      return CompletableFuture.supplyAsync(() -> {
                 // Empty input yields an empty list here and an empty map after grouping.
                 if (groupIds.isEmpty()) {
                    return Collections.emptyList();
                 }
                 // The next stage casts each row to GroupRoleAssignmentDb without a type filter,
                 // so the query must return only group entities. Rows are then grouped by group id
                 // as in getUsersRoles.
                 return groupRoleAssignmentRepository.findNotExpiredAssignmentsForGroups(tenantId, currentLocalDateTimeInUtc(), groupIds);
              },
              executor)
              .thenApply(roleAssignments ->
                      roleAssignments.stream()
                              .map(GroupRoleAssignmentDb.class::cast)
                              .collect(Collectors.groupingBy(
                                      GroupRoleAssignmentDb::getGroupId,
                                      Collectors.mapping(ra -> (RoleAssignment) ra, Collectors.toList())
                              ))
              )
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getClientRoles(final String tenantId, final UUID clientId) {

      return CompletableFuture.supplyAsync(() -> clientRoleAssignmentRepository.findByClientIdAndTenantId(clientId, tenantId), executor)
              .exceptionally(this::convertAndThrow);
   }

   @Override
   public boolean isRoleAssignedToSubject(final Role role, final String tenantId) {

      // Checks users, then groups, then clients, and stops at the first repository that reports a
      // row, so it makes at most three existence queries.
      if (userRoleAssignmentRepository.existsByRoleIdAndTenantId(role.getId(), tenantId)) {
         return true;
      }

      if (groupRoleAssignmentRepository.existsByRoleIdAndTenantId(role.getId(), tenantId)) {
         return true;
      }

      return clientRoleAssignmentRepository.existsByRoleIdAndTenantId(role.getId(), tenantId);
   }

   @Override
   public CompletableFuture<List<RoleAssignment>> getAllExpiredAssignmentsWithOffset(final Integer expirationOffsetHours) {
      // A row counts as expired when its expiry is before the current UTC time minus the offset.
      // With an offset of 24 at 10:00 UTC, the cutoff is 10:00 the previous day. The offset is
      // unboxed here, so a null offset throws before any future is created.
      final LocalDateTime expirationThreshold = currentLocalDateTimeInUtc().minusHours(expirationOffsetHours);

      // Three independent fetches start at once on the executor. They only read rows; nothing is
      // deleted.
      final CompletableFuture<List<RoleAssignment>> userFuture = safeAsyncFetch(() ->
              userRoleAssignmentRepository.findAllByExpiresAtBefore(expirationThreshold)
      );

      final CompletableFuture<List<RoleAssignment>> groupFuture = safeAsyncFetch(() ->
              groupRoleAssignmentRepository.findAllByExpiresAtBefore(expirationThreshold)
      );

      final CompletableFuture<List<RoleAssignment>> clientFuture = safeAsyncFetch(() ->
              clientRoleAssignmentRepository.findAllByExpiresAtBefore(expirationThreshold)
      );

      // The combining step runs as another executor task once all three fetches finish. The log
      // line counts each kind by runtime type.
      return CompletableFuture.allOf(userFuture, groupFuture, clientFuture)
              .thenApplyAsync(v -> {
                 final List<RoleAssignment> combined = new ArrayList<>();
                 combined.addAll(userFuture.join());
                 combined.addAll(groupFuture.join());
                 combined.addAll(clientFuture.join());

                 log.info("Fetched expired role assignments: total={}, users={}, groups={}, clients={}",
                         combined.size(),
                         combined.stream().filter(UserRoleAssignmentDb.class::isInstance).count(),
                         combined.stream().filter(GroupRoleAssignmentDb.class::isInstance).count(),
                         combined.stream().filter(ClientRoleAssignmentDb.class::isInstance).count());

                 return combined;
              }, executor)
              .exceptionally(ex -> {
                 convertAndThrow(ex);
                 return Collections.emptyList();
              });
   }

   @Override
   public CompletableFuture<RoleAssignment> unassignRoleAssignment(RoleAssignment roleAssignment) {
      // Deletes through the repository that matches the argument's runtime type and returns the
      // same object. Any other type fails the future with IllegalStateException.
      return CompletableFuture.supplyAsync(() -> {
         if (roleAssignment instanceof UserRoleAssignmentDb userAssignment) {
            userRoleAssignmentRepository.delete(userAssignment);
         } else if (roleAssignment instanceof GroupRoleAssignmentDb groupAssignment) {
            groupRoleAssignmentRepository.delete(groupAssignment);
         } else if (roleAssignment instanceof ClientRoleAssignmentDb clientAssignment) {
            clientRoleAssignmentRepository.delete(clientAssignment);
         } else {
            throw new IllegalStateException("Unexpected RoleAssignment type: " + roleAssignment.getClass());
         }
         return roleAssignment;
      }, executor)
              .exceptionally(this::convertAndThrow);
   }

   /**
    * Casts every element, so a single non-user element throws ClassCastException. The result is a
    * new list typed for the user repository.
    */
   private List<UserRoleAssignmentDb> asUserRoleAssignmentDbList(List<RoleAssignment> roleAssignmentList) {
      return roleAssignmentList.stream()
              .map(UserRoleAssignmentDb.class::cast)
              .collect(Collectors.toList());
   }

   /**
    * Group version of the list cast; any other element type throws ClassCastException.
    */
   private List<GroupRoleAssignmentDb> asGroupRoleAssignmentDbList(List<RoleAssignment> roleAssignmentList) {
      return roleAssignmentList.stream()
              .map(GroupRoleAssignmentDb.class::cast)
              .collect(Collectors.toList());
   }

   /**
    * Client version of the list cast; any other element type throws ClassCastException.
    */
   private List<ClientRoleAssignmentDb> asClientRoleAssignmentDbList(List<RoleAssignment> roleAssignmentList) {
      return roleAssignmentList.stream()
              .map(ClientRoleAssignmentDb.class::cast)
              .collect(Collectors.toList());
   }

   /**
    * Unlike the list helpers, a wrong type gives IllegalArgumentException naming the runtime
    * class. A null argument fails the instanceof test and then throws NullPointerException when
    * the message calls getClass.
    */
   private UserRoleAssignmentDb asUserRoleAssignmentDb(RoleAssignment roleAssignment) {
      if (!(roleAssignment instanceof UserRoleAssignmentDb)) {
         throw new IllegalArgumentException(UNSUPPORTED_ENTITY_TYPE_MSG + roleAssignment.getClass());
      }

      return (UserRoleAssignmentDb) roleAssignment;
   }

   /**
    * Group version of the checked cast, with the same failure on a wrong type or null.
    */
   private GroupRoleAssignmentDb asGroupRoleAssignmentDb(RoleAssignment roleAssignment) {
      if (!(roleAssignment instanceof GroupRoleAssignmentDb)) {
         throw new IllegalArgumentException(UNSUPPORTED_ENTITY_TYPE_MSG + roleAssignment.getClass());
      }

      return (GroupRoleAssignmentDb) roleAssignment;
   }

   /**
    * Client version of the checked cast, with the same failure on a wrong type or null.
    */
   private ClientRoleAssignmentDb asClientRoleAssignmentDb(RoleAssignment roleAssignment) {
      if (!(roleAssignment instanceof ClientRoleAssignmentDb)) {
         throw new IllegalArgumentException(UNSUPPORTED_ENTITY_TYPE_MSG + roleAssignment.getClass());
      }

      return (ClientRoleAssignmentDb) roleAssignment;
   }

   /**
    * It compares the dbEntity to requestDto Used to be sure we want to perform the exact-match (full)
    * delete, not just the removal of resources list.
    *
    * @param dbEntity    Existing role assignment in DB (user, group or client role assignment)
    * @param requestDto  incoming assignment to be removed
    * @return true if the assignments are exact match, false otherwise
    */
   private boolean isExactMatchForDelete(final RoleAssignment dbEntity,
                                         final RoleAssignment requestDto) {
      // A null on either side never counts as an exact match, so the caller goes on to try
      // resource removal.
      if (dbEntity == null || requestDto == null) {
         return false;
      }

      // Tenant, role id and role are compared with Objects.equals, so two nulls count as equal.
      if (!Objects.equals(dbEntity.getTenantId(), requestDto.getTenantId())) {
         return false;
      }

      if (!Objects.equals(dbEntity.getRoleId(), requestDto.getRoleId())) {
         return false;
      }

      if (!Objects.equals(dbEntity.getRole(), requestDto.getRole())) {
         return false;
      }

      // This is the critical part: only an exact match of resources qualifies for a full delete.
      return CollectionUtils.isEqualCollection(dbEntity.getResourceGroups(),
              requestDto.getResourceGroups());
   }

   /**
    * Repository operations for one subject type, working on BaseRoleAssignment entities.
    */
   public interface InternalRoleAssignmentOperations {
      /**
       * Retrieves all role assignments for a given subject and role.
       * For a user, all parameters are used to uniquely identify the user.
       * For a group or client, subjectIdentifier is ignored.
       *
       * @param tenantId          The tenant ID.
       * @param subjectId         The ID of the subject (UUID for user, groupId, or clientId).
       * @param subjectIdentifier
       *         The identifier specific to the subject type (e.g., acct for user). Can be null for group/client.
       * @param roleId            The role ID.
       * @return A list of BaseRoleAssignment entities.
       */
      List<BaseRoleAssignment> findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(final String tenantId,
                                                                                          final UUID subjectId,
                                                                                          final String subjectIdentifier,
                                                                                          final Long roleId);

      /**
       * Saves a list of BaseRoleAssignment entities.
       *
       * @param assignments The list of assignments to save.
       * @return The list of saved assignments.
       */
      List<BaseRoleAssignment> saveAll(Iterable<BaseRoleAssignment> assignments);

      /**
       * Deletes a list of BaseRoleAssignment entities.
       *
       * @param assignments The list of assignments to delete.
       */
      void deleteAll(Iterable<BaseRoleAssignment> assignments);
   }


   /**
    * Returns a strategy object that adapts the base RoleAssignment interface methods to the correct
    * repository operations based on the subject type.
    */
   private InternalRoleAssignmentOperations getRepositoryOperationsForSubjectType(final SubjectType subjectType) {
      // Builds a new anonymous strategy on each call. All three route to the repository of their
      // subject type and differ only in lookup: the user strategy passes subjectIdentifier as the
      // acct, while group and client ignore it. A null subject type makes the switch throw
      // NullPointerException.
      return switch (subjectType) {
         case user -> new InternalRoleAssignmentOperations() {
            @Override
            public List<BaseRoleAssignment> findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(
                    final String tenantId,
                    final UUID subjectId,
                    final String subjectIdentifier,
                    final Long roleId) {

               // Each repository row is widened to BaseRoleAssignment. toList returns an
               // unmodifiable list.
               return userRoleAssignmentRepository.findAllByTenantIdAndUserIdAndAcctAndRoleId(tenantId, subjectId, subjectIdentifier, roleId).stream()
                       .map(ra -> (BaseRoleAssignment) ra)
                       .toList();
            }

            @Override
            public List<BaseRoleAssignment> saveAll(final Iterable<BaseRoleAssignment> assignments) {

               // The raw cast lets the typed user repository take BaseRoleAssignment elements.
               // Callers must pass a List, or the cast throws ClassCastException.
               return userRoleAssignmentRepository.saveAll((List) assignments);
            }

            @Override
            public void deleteAll(final Iterable<BaseRoleAssignment> assignments) {

               // Same raw List cast as saveAll, with the same requirement on callers.
               userRoleAssignmentRepository.deleteAll((List) assignments);
            }
         };
         case group -> new InternalRoleAssignmentOperations() {
            @Override
            public List<BaseRoleAssignment> findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(
                    final String tenantId,
                    final UUID subjectId,
                    final String subjectIdentifier,
                    final Long roleId) {

               // subjectIdentifier is unused; groups are identified by tenant, group id and role
               // only.
               return groupRoleAssignmentRepository.findAllByTenantIdAndGroupIdAndRoleId(tenantId, subjectId, roleId).stream()
                       .map(ra -> (BaseRoleAssignment) ra)
                       .toList();
            }

            @Override
            public List<BaseRoleAssignment> saveAll(final Iterable<BaseRoleAssignment> assignments) {

               // Raw List cast into the group repository; the argument must be a List.
               return groupRoleAssignmentRepository.saveAll((List) assignments);
            }

            @Override
            public void deleteAll(final Iterable<BaseRoleAssignment> assignments) {

               // Raw List cast into the group repository; the argument must be a List.
               groupRoleAssignmentRepository.deleteAll((List) assignments);
            }
         };
         case client -> new InternalRoleAssignmentOperations() {
            @Override
            public List<BaseRoleAssignment> findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(
                    final String tenantId,
                    final UUID subjectId,
                    final String subjectIdentifier, // Client has no specific identifier string
                    final Long roleId) {

               // Clients are identified by tenant, client id and role only.
               return clientRoleAssignmentRepository.findAllByTenantIdAndClientIdAndRoleId(tenantId, subjectId, roleId).stream()
                       .map(ra -> (BaseRoleAssignment) ra)
                       .toList();
            }

            @Override
            public List<BaseRoleAssignment> saveAll(final Iterable<BaseRoleAssignment> assignments) {

               // Raw List cast into the client repository; the argument must be a List.
               return clientRoleAssignmentRepository.saveAll((List) assignments);
            }

            @Override
            public void deleteAll(final Iterable<BaseRoleAssignment> assignments) {

               // Raw List cast into the client repository; the argument must be a List.
               clientRoleAssignmentRepository.deleteAll((List) assignments);
            }
         };
         // Reached by any SubjectType value other than user, group and client.
         default -> throw new IllegalArgumentException("Unsupported subject type: " + subjectType);
      };
   }

   /**
    * Prepares an assignment for saving: either an update of an existing entity or a new entity.
    * This method centralizes the logic for updating existing vs. creating new assignments.
    *
    * @param tenantId             The tenant ID.
    * @param subject              The subject the assignment belongs to.
    * @param assignmentFromRequest The incoming role assignment.
    * @param repositoryOperations The strategy for database operations (generic via this interface).
    * @return The BaseRoleAssignment entity (new or updated) ready for saving.
    */
   private BaseRoleAssignment transformAssignmentForPersistence(final String tenantId,
                                                                final Subject subject,
                                                                final BaseRoleAssignment assignmentFromRequest,
                                                                final InternalRoleAssignmentOperations repositoryOperations) {

      // The subject id and name form the lookup key. For users the name acts as the acct; groups
      // and clients ignore it.
      final List<BaseRoleAssignment> currentAssignments =
              repositoryOperations.findAllByTenantIdAndSubjectIdAndSubjectIdentifierAndRoleId(tenantId,
                      subject.getId(),
                      subject.getName(),
                      assignmentFromRequest.getRoleId());

      // Same either-or match as the assign methods: the first row with equal resource groups or
      // equal expiry.
      final BaseRoleAssignment currentAssignment = currentAssignments.stream()
              .filter(existing -> Objects.equals(existing.getResourceGroups(), assignmentFromRequest.getResourceGroups())
                      || Objects.equals(existing.getExpiresAt(), assignmentFromRequest.getExpiresAt()))
              .findFirst()
              .orElse(null);

      // An existing row's expiry only moves later, or is set when the row has none. A null request
      // expiry keeps the stored value, and a stored null takes any request expiry. Example: stored
      // day 10 with request day 5 keeps day 10; request day 12 sets day 12.
      if (currentAssignment != null) {
         // Update existing assignment
         if (assignmentFromRequest.getExpiresAt() != null && (currentAssignment.getExpiresAt() == null || assignmentFromRequest.getExpiresAt().isAfter(currentAssignment.getExpiresAt()))) {
            currentAssignment.setExpiresAt(assignmentFromRequest.getExpiresAt());
         }

         // The request's resource groups are merged next. The assigned date is reset to now in UTC
         // even when nothing else changed.
         currentAssignment.applyResourceUpdatesFrom(assignmentFromRequest.getResourceGroups());
         currentAssignment.setAssignedDate(LocalDateTime.now(Clock.systemUTC()));

         return currentAssignment;
      } else {
         // Create new assignment
         assignmentFromRequest.setAssignedDate(LocalDateTime.now(Clock.systemUTC()));

         // With no match, the request entity itself is returned, with only its assigned date set
         // here, and the caller adds it to the save list.
         return assignmentFromRequest;
      }
   }

   /**
    * Gets the current local date and time in UTC zone.
    *
    * @return LocalDateTime with UTC zone.
    */
   private LocalDateTime currentLocalDateTimeInUtc() {
      // Clock.systemUTC gives the wall-clock time in UTC with the zone dropped, so stored expiries
      // compared against it must also be UTC.
      return LocalDateTime.now(Clock.systemUTC());
   }

   /**
    * Fetches data asynchronously on the db operations executor.
    *
    * @param supplier the supplier to fetch data
    * @param <T> the type of data
    * @return a CompletableFuture with the fetched data
    */
   private <T> CompletableFuture<List<T>> safeAsyncFetch(Supplier<List<T>> supplier) {
      // Runs the supplier on the db executor. The empty list is produced only if convertAndThrow
      // returns instead of throwing.
      return CompletableFuture.supplyAsync(supplier, executor)
              .exceptionally(ex -> {
                 // Convert and rethrow the failure
                 convertAndThrow(ex);
                 return Collections.emptyList();
              });
   }
}
