/*
 * Applies role assignment changes to users, groups and OAuth2 clients on top of
 * RoleAssignmentsDataService, adding subject lookup, role and resource-group resolution, auditing
 * and per-subject result reporting. Thin wrappers forward single assign and unassign calls.
 * updateSubjectRoles resolves one subject and hands its additions and removals to one atomic
 * data-service call. bulkUpdateSubjectRoles loads every named subject up front, runs all
 * unassignments, then all assignments, and merges both outcome lists. deleteExpiredRoleAssignments
 * removes expired assignments and audits each one. The two update entry points capture the
 * AuditContext on the calling thread before any stage is scheduled, and the bulk flows run many of
 * their asynchronous stages on the injected executor.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.db.entity.BaseRoleAssignment;
import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.db.entity.UserRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.exceptions.SubjectNotFoundFormattableException;
import com.vmware.vidm.accesscontrol.exceptions.SubjectRoleAssignmentInternalException;
import com.vmware.vidm.accesscontrol.gateway.UserGroupServiceGateway;
import com.vmware.vidm.accesscontrol.gateway.model.ScimUserTO;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectImpl;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.roleassignment.BaseAssignmentBulkRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkRoleAssignmentRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkSubjectRoleAssignmentResult;
import com.vmware.vidm.accesscontrol.model.roleassignment.RoleAssignmentOutcome;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRoleAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRolesUpdateRequest;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * A service facade for high-level operations with RoleAssignments.
 *
 */
@Nonnull
@Service
@Validated
public class RoleAssignmentService {
    private static final Logger log = LoggerFactory.getLogger(RoleAssignmentService.class);

    /**
     * Persistence layer that every assign, unassign, reset and expiry operation here ends in. The
     * update and bulk flows only prepare its arguments and turn its results or failures into
     * outcomes and audits.
     */
    private final RoleAssignmentsDataService roleAssignmentsDataService;

    /**
     * Source of user and group subjects. It is used to confirm that a subject exists and to obtain
     * the names shown in results and audit events.
     */
    private final UserGroupServiceGateway userGroupServiceGateway;

    /**
     * Resolves role names within a tenant. Assignment paths use the enabled-only lookup, while
     * removal paths use the plain by-name lookup, so a disabled role can still be taken away.
     */
    private final RoleService roleService;

    /**
     * Source of OAuth2 client subjects, looked up by UUID. Each client's UUID and display name
     * become the subject id and name.
     */
    private final OAuth2ClientService oAuth2ClientService;

    /**
     * Executor for asynchronous stages and audit calls in the bulk and expiry flows. It is
     * selected by the businessOperationsExecutor qualifier.
     */
    private final ContextPassingExecutor executor;

    /**
     * Turns the resource ids of a role request into ResourceGroup objects. Every assign and
     * unassign template carries these groups.
     */
    private final ResourceGroupService resourceGroupService;

    /**
     * Emits audit events for assign, unassign and reset operations. It is called only after the
     * underlying data change has succeeded.
     */
    private final AuditService auditService;

    public RoleAssignmentService(RoleAssignmentsDataService roleAssignmentsDataService,
                                 UserGroupServiceGateway userGroupServiceGateway,
                                 RoleService roleService,
                                 @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                 OAuth2ClientService oAuth2ClientService, ResourceGroupService resourceGroupService,
                                 AuditService auditService) {
        this.roleAssignmentsDataService = roleAssignmentsDataService;
        this.userGroupServiceGateway = userGroupServiceGateway;
        this.roleService = roleService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.executor = executor;
        this.resourceGroupService = resourceGroupService;
        this.auditService = auditService;
    }

    /**
     * Returns an empty user assignment from the data service. The bulk paths fill it through its
     * with... setters and pass it back as an assign or unassign template.
     */
    public RoleAssignment aUserRoleAssignment() {
        return roleAssignmentsDataService.aUserRoleAssignment();
    }

    /**
     * Group counterpart of aUserRoleAssignment. It is used as the template for group assignments
     * and unassignments.
     */
    public RoleAssignment aGroupRoleAssignment() {
        return roleAssignmentsDataService.aGroupRoleAssignment();
    }

    /**
     * Client counterpart of aUserRoleAssignment. It is used as the template for client assignments
     * and unassignments.
     */
    public RoleAssignment aClientRoleAssignment() {
        return roleAssignmentsDataService.aClientRoleAssignment();
    }

    /**
     * Drops every role of one user. Only the user variants forward the subject name along with its
     * id; the group and client variants pass just the id.
     */
    public CompletableFuture<Void> unassignAllToUser(String tenantId, Subject user) {
        return roleAssignmentsDataService.unassignAllRolesFromUser(tenantId, user.getId(), user.getName());
    }

    public CompletableFuture<Void> unassignAllToGroup(String tenantId, Subject group) {
        return roleAssignmentsDataService.unassignAllRolesFromGroup(tenantId, group.getId());
    }

    public CompletableFuture<Void> unassignAllToClient(String tenantId, Subject client) {
        return roleAssignmentsDataService.unassignAllRolesFromClient(tenantId, client.getId());
    }

    /**
     * Removes the given role template from every subject that holds it. The removed assignments
     * come back grouped by subject type, which the bulk unassign path uses to build one outcome
     * and one audit event per affected subject.
     */
    public CompletableFuture<Map<SubjectType, List<RoleAssignment>>> unassignRoleFromAll(
        String tenantId,
        RoleAssignment roleToUnassign) {
            return roleAssignmentsDataService.unassignRoleFromAll(tenantId, roleToUnassign);
    }

    /**
     * Removes one role template from a single user, passing both the user id and name to the data
     * service.
     */
    public CompletableFuture<RoleAssignment> unassignToUser(String tenantId, Subject user,
                                                            RoleAssignment roleToUnassign) {
        return roleAssignmentsDataService.unassignRoleFromUser(tenantId, user.getId(), user.getName(), roleToUnassign);
    }

    public CompletableFuture<RoleAssignment> unassignToGroup(String tenantId, Subject group,
                                                             RoleAssignment roleToUnassign) {
        return roleAssignmentsDataService.unassignRoleFromGroup(tenantId, group.getId(), roleToUnassign);
    }

    public CompletableFuture<RoleAssignment> unassignToClient(String tenantId, Subject client,
                                                              RoleAssignment roleToUnassign) {
        return roleAssignmentsDataService.unassignRoleFromClient(tenantId, client.getId(), roleToUnassign);
    }

    /**
     * Adds one role template to a single user, passing both the user id and name to the data
     * service.
     */
    public CompletableFuture<RoleAssignment> assignToUser(String tenantId, Subject user, RoleAssignment roleToAssign) {
        return roleAssignmentsDataService.assignRoleToUser(tenantId, user.getId(), user.getName(), roleToAssign);
    }

    public CompletableFuture<RoleAssignment> assignToGroup(String tenantId, Subject group, RoleAssignment roleToAssign) {
        return roleAssignmentsDataService.assignRoleToGroup(tenantId, group.getId(), roleToAssign);
    }

    public CompletableFuture<RoleAssignment> assignToClient(
            String tenantId,
            Subject client,
            RoleAssignment roleToAssign
    ) {
        return roleAssignmentsDataService.assignRoleToClient(tenantId, client.getId(), roleToAssign);
    }

    /**
     * Replaces part of one subject's roles. It resolves the subject, resolves the roles to add and
     * remove concurrently, writes both sets in one data-service call and only then audits.
     * Failures surface as a FormattableRuntimeException, either the original one or a generic
     * internal-error exception.
     */
    public CompletableFuture<Void> updateSubjectRoles(SubjectRolesUpdateRequest updateRequest) {

        String tenantId = updateRequest.getTenantId();
        // UUID.fromString throws IllegalArgumentException for a malformed id here, before any
        // future exists, so the exceptionally handler at the end never sees that case.
        UUID subjectId = UUID.fromString(updateRequest.getSubjectId());
        // Captured on the calling thread so that the audit calls made later in completion stages
        // all share this context.
        AuditContext auditContext = AuditContext.getOrCreate();

        CompletableFuture<List<Subject>> subjectList = getSubjectList(updateRequest, tenantId, subjectId);

        return subjectList
            .thenApply(list -> {
                // An empty lookup result means the subject does not exist. Throwing inside
                // thenApply fails the chain, and the final exceptionally handler rethrows this
                // formattable exception unchanged.
                if (CollectionUtils.isEmpty(list)) {
                    throw SubjectNotFoundFormattableException.withSubjectId(subjectId);
                }
                // The lookup is by a single id, so only the first element is used.
                return list.get(0);
            })
            .thenCompose(subject -> {

                // Additions use the default overload, which accepts only enabled roles of the
                // tenant.
                CompletableFuture<Set<RoleAssignment>> toAddFuture =
                        buildAssignments(tenantId, subject, updateRequest.getAssignRoles());

                // Removals pass enabledOnly as false, so a role that has since been disabled can
                // still be removed from the subject.
                CompletableFuture<Set<RoleAssignment>> toRemoveFuture =
                        buildAssignments(tenantId, subject, updateRequest.getRemoveRoles(), false);

                // thenCombine waits for both resolutions. Its function returns a future of its
                // own, which is why the result is a nested future that is flattened below.
                CompletableFuture<CompletableFuture<Void>> dbAndUpdateAuditChain =
                        toAddFuture.thenCombine(toRemoveFuture, (resolvedToAdd, resolvedToRemove) -> {

                            // Additions and removals reach the data service together in a single
                            // atomic call, so no partial update is performed from this side.
                            CompletableFuture<Void> dbUpdateOperation = roleAssignmentsDataService
                                .updateSubjectRoleAssignmentsAtomic(
                                    tenantId,
                                    subject,
                                    resolvedToAdd,
                                    resolvedToRemove
                                );

                            // Audits start only after the database update has completed
                            // successfully. A failed update skips auditing and goes straight to
                            // the final handler.
                            return dbUpdateOperation.thenCompose(voidResult -> {
                                List<CompletableFuture<Optional<Audit>>> auditFutures = new ArrayList<>();

                                for (RoleAssignment ra : resolvedToAdd) {
                                    auditFutures.add(
                                            auditService.auditRoleAssignment(ra, subject, Audit.Type.ASSIGN, auditContext));
                                }
                                for (RoleAssignment ra : resolvedToRemove) {
                                    auditFutures.add(
                                            auditService.auditRoleAssignment(ra, subject, Audit.Type.UNASSIGN, auditContext));
                                }

                                // Audit failures are logged and replaced by null, so the returned
                                // future still completes normally once the database update has
                                // succeeded.
                                return CompletableFuture
                                        .allOf(auditFutures.toArray(new CompletableFuture[0]))
                                        .exceptionally(ex -> {
                                            String errorMsg = String.format(
                                                "Failed to audit role assignment changes for subject %s",
                                                subject.getId());
                                            log.error(errorMsg, ex);
                                            return null;
                                        });
                            });

                        });

                // Unwraps the nested future so the chain completes only when the update and all of
                // its audits have finished.
                return dbAndUpdateAuditChain.thenCompose(Function.identity());

            })
            .exceptionally(ex -> {
                // Every failure from lookup, resolution or the update ends here, is passed through
                // ExceptionUtils.cleanseTop and is logged with the subject type and id.
                Throwable throwable = ExceptionUtils.cleanseTop(ex);
                String errorMessage = String.format("Failure during updating roles for %s %s",
                    updateRequest.getSubjectType(), updateRequest.getSubjectId());
                log.error(errorMessage, throwable);
                // Formattable exceptions such as subject-not-found are rethrown as they are, so
                // callers still receive their message codes.
                if (throwable instanceof FormattableRuntimeException fe) {
                    throw fe;
                }
                // Any other failure is replaced by a generic internal error. Throwing inside
                // exceptionally completes the returned future exceptionally with this exception
                // wrapped in a CompletionException.
                throw new SubjectRoleAssignmentInternalException("role.assignment.internal.error");
            });
    }

    /**
     * Looks up the one subject by its declared type and converts it to a SubjectImpl. It returns a
     * list so that an empty lookup can be reported as not found by the caller.
     */
    private CompletableFuture<List<Subject>> getSubjectList(SubjectRolesUpdateRequest updateRequest, String tenantId, UUID subjectId) {
        CompletableFuture<List<Subject>> subjectList = new CompletableFuture<>();
        if (SubjectType.group.equals(updateRequest.getSubjectType())) {
            subjectList = userGroupServiceGateway.getGroups(tenantId, List.of(subjectId))
                    .thenApply(groups -> groups
                            .stream()
                            .map(group -> new SubjectImpl(group.getId(), group.getName(), SubjectType.group))
                            .collect(Collectors.toList())
                    );
        } else if (SubjectType.client.equals(updateRequest.getSubjectType())) {
            // Clients are identified by UUID, and their display name becomes the subject name.
            subjectList = oAuth2ClientService.getOAuth2ClientsByUuids(tenantId, List.of(subjectId))
                    .thenApply(oAuth2Clients -> oAuth2Clients.stream()
                            .map(client -> new SubjectImpl(client.getUuid(), client.getDisplayName(), SubjectType.client))
                            .collect(Collectors.toList())
                    );
        } else if (SubjectType.user.equals(updateRequest.getSubjectType())) {
            // Each user is cast to ScimUserTO so its userName can serve as the subject name.
            subjectList = userGroupServiceGateway.getUsers(tenantId, List.of(subjectId))
                    .thenApply(users -> users
                            .stream()
                            .map(ScimUserTO.class::cast)
                            .map(user -> new SubjectImpl(user.getId(), user.getUserName(), SubjectType.user))
                            .collect(Collectors.toList())
                    );
        }
        return subjectList;
    }

    /**
     * Null or empty requests, or requests whose role lists are all null, resolve to an empty set
     * without any lookups. Each merged role is then resolved concurrently: only an enabled role of
     * the tenant is accepted, unless enabledOnly is false, together with its resource groups.
     */
    private CompletableFuture<Set<RoleAssignment>> buildAssignments(String tenantId, Subject subject,
                                                                    Set<BaseAssignmentBulkRequest> requests) {
        // Additions go through this overload, which accepts enabled roles only.
        return buildAssignments(tenantId, subject, requests, true);
    }

    private CompletableFuture<Set<RoleAssignment>> buildAssignments(String tenantId, Subject subject,
                                                                    Set<BaseAssignmentBulkRequest> requests,
                                                                    boolean enabledOnly) {
        if (CollectionUtils.isEmpty(requests)) {
            return CompletableFuture.completedFuture(Collections.emptySet());
        }

        // Requests are merged by role name and expiry before any lookup, so repeated entries cost
        // a single role lookup and resource lookup. For example, admin with resource r1 and admin
        // with resource r2, both without expiry, become one entry carrying both resources.
        Map<String, SubjectRoleAssignment> mergedRoleAssignments = new HashMap<>();
        for (BaseAssignmentBulkRequest bulk : requests) {
            // A bulk entry whose role list is null contributes nothing and does not fail the
            // merge.
            if (bulk.getRoles() != null) {
                mergeRoles(mergedRoleAssignments, bulk.getRoles());
            }
        }

        if (mergedRoleAssignments.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptySet());
        }

        List<CompletableFuture<RoleAssignment>> futures = new ArrayList<>();

        // The role and resource-group lookups of each merged entry are started together, and the
        // entries are resolved concurrently with one another.
        for (SubjectRoleAssignment bulk : mergedRoleAssignments.values()) {
            CompletableFuture<Role> roleFuture = enabledOnly
                ? roleService.getRoleByTenantAndNameAndEnabled(tenantId, bulk.getRoleName())
                : roleService.getRoleByName(tenantId, bulk.getRoleName());
            CompletableFuture<Set<ResourceGroup>> resourcesFuture =
                resourceGroupService.getResourceGroupsByIds(tenantId, bulk.getResources());

            futures.add(
                roleFuture.thenCombine(resourcesFuture,
                    (role, resourceGroups) -> {

                        // Starting value only. Each of the user, group and client branches
                        // replaces it with the matching entity, which carries the subject id and,
                        // for users, also the account name.
                        BaseRoleAssignment ra = new UserRoleAssignmentDb();

                        SubjectType type = subject.getType();

                        if (type == SubjectType.user) {
                            UserRoleAssignmentDb userRa = new UserRoleAssignmentDb();
                            userRa.setUserId(subject.getId());
                            userRa.setAcct(subject.getName());
                            ra = userRa;
                        } else if (type == SubjectType.group) {
                            GroupRoleAssignmentDb groupRa = new GroupRoleAssignmentDb();
                            groupRa.setGroupId(subject.getId());
                            ra = groupRa;
                        } else if (type == SubjectType.client) {
                            ClientRoleAssignmentDb clientRa = new ClientRoleAssignmentDb();
                            clientRa.setClientId(subject.getId());
                            ra = clientRa;
                        }

                        // Both the role object and its id are set on the entity, together with the
                        // resolved resource groups, the requested expiry and the tenant.
                        ra.setRole(role);
                        ra.setRoleId(role.getId());
                        ra.setResourceGroups(resourceGroups);
                        ra.setExpiresAt(bulk.getExpiresAt());
                        ra.setTenantId(tenantId);

                        return ra;
                    }
                )
            );
        }

        // join does not block here, because allOf has already completed. If any single role or
        // resource lookup fails, the whole set fails, so either every assignment resolves or none
        // does.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v ->
                futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toSet())
            );
    }

    /**
     * Deletes every assignment whose expiry lies beyond the given offset in hours, as decided by
     * the data service, and audits each deletion as an UNASSIGN event. The whole result fails if
     * classification or any deletion fails.
     */
    public CompletableFuture<Void> deleteExpiredRoleAssignments(final Integer expirationOffsetHours) {
        return roleAssignmentsDataService.getAllExpiredAssignmentsWithOffset(expirationOffsetHours)
                .thenApplyAsync(roleAssignments -> {
                    return roleAssignments.stream()
                            .collect(Collectors.groupingBy(ra -> {
                                if (ra instanceof UserRoleAssignmentDb) return SubjectType.user;
                                if (ra instanceof GroupRoleAssignmentDb) return SubjectType.group;
                                if (ra instanceof ClientRoleAssignmentDb) return SubjectType.client;
                                // Any other entity class fails the whole cleanup before anything
                                // is deleted.
                                throw new IllegalStateException("Unexpected RoleAssignment type: " + ra.getClass());
                            }));
                }, executor)
                .thenComposeAsync(grouped -> {
                    // One future per assignment is created across all groups, and the deletions
                    // run concurrently. Each assignment is audited only after its own deletion has
                    // succeeded, using the subject type of its group.
                    List<CompletableFuture<Void>> futures = grouped.entrySet()
                            .stream()
                            .flatMap(entry -> entry.getValue().stream()
                                    .map(roleAssignment -> roleAssignmentsDataService.unassignRoleAssignment(roleAssignment)
                                            .thenAccept(v -> auditUnassignRoleAssignment(entry.getKey(), roleAssignment))))
                            .toList();
                    // Completes only after every deletion and its audit have finished. If any one
                    // of them fails, this future fails too.
                    return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
                }, executor)
                .exceptionally(ex -> {
                    // The failure is logged, cleansed with ExceptionUtils and rethrown inside a
                    // CompletionException, so callers still see the returned future fail.
                    log.error("Failed to delete expired role assignments", ex);
                    Throwable throwable = ExceptionUtils.cleanse(ex);
                    throw new CompletionException(throwable);
                });
    }


    /**
     * Applies a batch of role removals and additions across users, groups and clients. Subjects
     * that cannot be found are reported per entry instead of failing the call, and the result
     * lists one row per outcome.
     */
    public CompletableFuture<BulkSubjectRoleAssignmentResult> bulkUpdateSubjectRoles(
            final BulkRoleAssignmentRequest bulkReq) {

        // Captured before any asynchronous stage, so every audit event of this batch shares the
        // same context.
        final AuditContext auditContext = AuditContext.getOrCreate();

        // The user, group and client lookups are all started right away and run concurrently, and
        // their lists are unioned into one id map. A failed lookup yields an empty list, so its
        // subjects are later reported as not found. Malformed ids throw synchronously while the id
        // lists are built.
        final CompletableFuture<Map<UUID, Subject>> subjectsByIdFuture = loadSubjectsFailSafe(
                bulkReq.getTenantId(),
                SubjectType.user,
                getUserSubjectIds(bulkReq)
        ).thenCombineAsync(
                loadSubjectsFailSafe(
                        bulkReq.getTenantId(),
                        SubjectType.group,
                        getGroupSubjectIds(bulkReq)
                ),
                ListUtils::union,
                executor
        ).thenCombineAsync(
                loadClientsFailSafe(
                        bulkReq.getTenantId(),
                        getClientSubjectIds(bulkReq)
                ),
                ListUtils::union,
                executor
        ).thenApplyAsync(RoleAssignmentService::getSubjectsByIdMap, executor);

        // All unassignments finish before any assignment starts. A request that removes and adds
        // the same role for one subject therefore ends with that role assigned.
        return subjectsByIdFuture.thenCompose(subjectsById -> bulkUnassignRoleAssignments(bulkReq, subjectsById, auditContext)
                .thenCompose(unRes -> bulkAssignRoleAssignments(bulkReq, subjectsById, auditContext).thenApply(assignRes -> {
                    // merge unassignment and assignment results into single result
                    unRes.getSubjects().addAll(assignRes.getSubjects());
                    // The unassignment result, now carrying the assignment rows appended after its
                    // own rows, is returned as the combined result.
                    return unRes;
                })));
    }

    /**
     * Runs every removal block of the request. A block without subjects removes its roles from
     * every subject that holds them; a block with subjects removes the listed roles from each
     * subject, or resets the subject when no roles are listed. Each block yields futures of
     * outcome lists.
     */
    private CompletableFuture<BulkSubjectRoleAssignmentResult> bulkUnassignRoleAssignments(
            final BulkRoleAssignmentRequest bulkReq, final Map<UUID, Subject> subjectsById,
            final AuditContext auditContext) {
        // A null remove set behaves like an empty one and produces an empty result.
        final var outcomeFuture = Optional.ofNullable(bulkReq.getRemoveRoles())
                .orElse(Collections.emptySet())
                .stream()
                .flatMap(
                        removeRoles -> {
                            final Set<SubjectAssignment> allSubjects = removeRoles.getSubjects();
                            if (allSubjects == null || allSubjects.isEmpty()) {
                                // no subjects given: unassign each provided role from all subjects
                                return removeRoles
                                        .getRoles()
                                        .stream()
                                        .flatMap(
                                                role -> {
                                                    final var unassignmentFuture = removeAllRoleAssignments(bulkReq, role);
                                                    // whenCompleteAsync passes the original result or
                                                    // failure through, so handle below sees the
                                                    // unassignment's own outcome and not the outcome of
                                                    // auditing.
                                                    final var listOfOutcomesFuture = unassignmentFuture.whenCompleteAsync(
                                                                            (subjectAssignment, ex) -> auditSubjectsForUnassignment(
                                                                                    subjectAssignment,
                                                                                    auditContext,
                                                                                    ex),
                                                                            executor)
                                                                    .handle(
                                                                            (subjectAssignment, ex) -> {
                                                                                final List<RoleAssignmentOutcome> outcomes = new ArrayList<>();
                                                                                if (ex != null) {
                                                                                    // A failed removal-from-all yields a single error
                                                                                    // outcome with no subject and a role built from the
                                                                                    // requested name only.
                                                                                    outcomes.add(
                                                                                            buildUnassignRoleAssignmentOutcome(
                                                                                                    ex,
                                                                                                    null,
                                                                                                    new RoleDb().withRoleName(
                                                                                                            role.getRoleName())));
                                                                                } else {
                                                                                    // On success, each removed assignment becomes its
                                                                                    // own success outcome, naming the subject it was
                                                                                    // taken from.
                                                                                    outcomes.addAll(
                                                                                            buildIndividualSubjectUnassignmentOutcomes(
                                                                                                    subjectAssignment));
                                                                                }
                                                                                return outcomes;
                                                                            });
                                                    // The per-role outcome list is emitted as one future
                                                    // in the same stream as the per-subject branch, whose
                                                    // outcomes are wrapped in single-element lists.
                                                    return Stream.of(listOfOutcomesFuture);
                                                });
                            } else {
                                // unassign the provided roles from each subject in the list
                                return allSubjects
                                        .stream()
                                        .flatMap(
                                                subject -> {
                                                    final List<SubjectRoleAssignment> subjectRoles = removeRoles.getRoles();
                                                    // Each per-subject outcome is wrapped in a
                                                    // single-element list, so both branches emit futures
                                                    // of the same type.
                                                    return bulkUnassignRoleAssignmentsStream(
                                                            bulkReq,
                                                            subjectsById,
                                                            subject,
                                                            subjectRoles,
                                                            auditContext)
                                                            .map(f -> f.thenApply(outcome -> List.of(outcome)));
                                                });
                            }
                        })
                .collect(Collectors.toSet());

        // The futures were collected into a set, so the order of the result rows does not follow
        // the order of the request.
        return CompletableFuture
                .allOf(outcomeFuture.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> {
                    BulkSubjectRoleAssignmentResult bulkResult = new BulkSubjectRoleAssignmentResult();
                    List<SubjectAssignmentResult> retSubjects = new ArrayList<>();

                    // The lists are flattened into one UNASSIGN row per outcome. When an outcome
                    // has no subject type, for example a failed removal-from-all, the type field
                    // is an empty string.
                    outcomeFuture
                            .stream()
                            .map(CompletableFuture::join)
                            .flatMap(List::stream)
                            .forEach(roleAssignment -> retSubjects.add(
                                    new SubjectAssignmentResult()
                                            .withOperation(SubjectAssignmentResult.AssignmentOperation.UNASSIGN)
                                            .withId(roleAssignment.getSubjectId())
                                            .withType(
                                                    Optional.ofNullable(roleAssignment.getSubjectType())
                                                            .map(Enum::toString)
                                                            .orElse(""))
                                            .withStatus(
                                                    roleAssignment.isSuccess()
                                                            ? SubjectAssignmentResult.AssignmentStatus.SUCCESS
                                                            : SubjectAssignmentResult.AssignmentStatus.ERROR)
                                            .withReason(roleAssignment.getErrorMessage())
                                            .withDisplayName(roleAssignment.getSubjectName())
                                            .withRoleName(roleAssignment.getRoleName())
                                            .withRoleDisplayName(roleAssignment.getRoleDisplayName())));
                    bulkResult.setSubjects(retSubjects);
                    return bulkResult;
                });
    }

    /**
     * Decides what one listed subject gets in a removal block. An unknown subject gets one error
     * outcome, listed roles give one unassignment per role, and no roles gives a full reset.
     */
    private Stream<CompletableFuture<RoleAssignmentOutcome>> bulkUnassignRoleAssignmentsStream(
            final BulkRoleAssignmentRequest bulkReq,
            final Map<UUID, Subject> subjectsById,
            final SubjectAssignment subject,
            final List<SubjectRoleAssignment> subjectRoles,
            final AuditContext auditContext) {

        // UUID.fromString throws here for a malformed id, outside of any future.
        final UUID subjectUuid = UUID.fromString(subject.getId());

        final Subject foundSubject = subjectsById.get(subjectUuid);
        if (foundSubject == null) {
            // The subject is built from the requested id and type with a null name, so the error
            // row still identifies which subject was missing.
            Subject nonExistingSubject = new SubjectImpl(subjectUuid, null, subject.getType());
            return Stream.of(CompletableFuture.completedFuture(buildUnassignRoleAssignmentOutcome(
                    SubjectNotFoundFormattableException.withSubjectId(subjectUuid),
                    nonExistingSubject)));
        } else if (subjectRoles != null && !subjectRoles.isEmpty()) {
            return subjectRoles
                    .stream()
                    .map(role -> performSubjectRoleUnassignment(bulkReq, foundSubject, role, auditContext));
        } else {
            // An empty or null role list for a known subject removes all of that subject's roles.
            return Stream.of(performSubjectRoleReset(bulkReq, foundSubject, auditContext));
        }
    }

    /**
     * Marks the outcome as a success when there is no failure. Otherwise, if ex has a cause, for
     * example a CompletionException wrapping the real error, the cause's message is reported; if
     * not, ex's own message is.
     */
    private static RoleAssignmentOutcome buildUnassignRoleAssignmentOutcome(
            final RoleAssignmentOutcome outcome,
            final Throwable ex) {
        if (ex == null) {
            outcome.setSuccess(true);
        } else {
            outcome.setSuccess(false);
            outcome.setErrorMessage(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
        }
        return outcome;
    }

    /**
     * Without a subject, as for a failed removal-from-all, the outcome carries only the role.
     */
    private static RoleAssignmentOutcome buildUnassignRoleAssignmentOutcome(final Throwable ex, final Subject user,
                                                                            final Role role) {
        if (user == null) {
            return buildUnassignRoleAssignmentOutcome(RoleAssignmentOutcome.withRole(role), ex);
        } else {
            return buildUnassignRoleAssignmentOutcome(RoleAssignmentOutcome.withSubjectAndRole(user, role), ex);
        }
    }

    /**
     * Used for resets and for unknown subjects, where no single role applies.
     */
    private static RoleAssignmentOutcome buildUnassignRoleAssignmentOutcome(final Throwable ex, final Subject user) {
        return buildUnassignRoleAssignmentOutcome(RoleAssignmentOutcome.withSubject(user), ex);
    }

    /**
     * Runs every assignment block of the request. For each listed subject, every merged role is
     * assigned, audited and turned into an outcome. Unknown subjects get one error outcome each,
     * and blocks without subjects produce nothing.
     */
    private CompletableFuture<BulkSubjectRoleAssignmentResult> bulkAssignRoleAssignments(
            final BulkRoleAssignmentRequest bulkReq,
            final Map<UUID, Subject> subjectsById,
            final AuditContext auditContext) {

        final var outcomeFuture = Optional.ofNullable(bulkReq.getAssignRoles())
                                                              .orElse(Collections.emptySet())
                .stream()
                .flatMap(assignRoles -> Optional.ofNullable(assignRoles.getSubjects())
                .orElse(Collections.emptySet()).stream().flatMap(
                        subject -> {
                            // UUID.fromString throws here for a malformed id, outside of any
                            // future.
                            final UUID subjectUuid = UUID.fromString(subject.getId());

                            final Subject foundSubject = subjectsById.get(subjectUuid);
                            if (foundSubject == null) {
                                // The subject is built from the requested id and type with a null
                                // name, so the error row still identifies which subject was
                                // missing.
                                Subject nonExistingSubject = new SubjectImpl(subjectUuid, null, subject.getType());
                                return Stream.of(
                                        CompletableFuture.completedFuture(
                                        buildAssignmentRoleAssignmentOutcome(
                                                nonExistingSubject,
                                                null,
                                                SubjectNotFoundFormattableException.withSubjectId(subjectUuid))));
                            } else {
                                // Roles are merged again for every subject, so duplicate name and
                                // expiry pairs within a block result in one assignment per
                                // subject.
                                final Map<String, SubjectRoleAssignment> mergedRoleAssignments = new HashMap<>();
                                mergeRoles(mergedRoleAssignments, assignRoles.getRoles());
                                return mergedRoleAssignments.values().stream().map(
                                        role -> {
                                            final CompletableFuture<RoleAssignment> assignmentFuture;
                                            // Dispatch is by the subject type that was loaded. Any
                                            // type other than user or group takes the client path.
                                            if (foundSubject.getType() == SubjectType.user) {
                                                assignmentFuture = createUserRoleAssignment(bulkReq, role, foundSubject);
                                            } else if (foundSubject.getType() == SubjectType.group) {
                                                assignmentFuture = createGroupRoleAssignment(bulkReq, role, foundSubject);
                                            } else {
                                                assignmentFuture = createClientRoleAssignment(bulkReq, role, foundSubject);
                                            }
                                            // Auditing runs on the executor and only for
                                            // successful assignments. The outcome is then built
                                            // from the assignment's own result or failure, which
                                            // whenCompleteAsync passes through unchanged.
                                            return assignmentFuture
                                                    .whenCompleteAsync(
                                                            (assignment, ex) -> auditRoleAssignmentInfo(
                                                                    assignment,
                                                                    foundSubject,
                                                                    Audit.Type.ASSIGN,
                                                                    auditContext, ex),
                                                            executor)
                                                    .handle(
                                                            (assignment, ex) -> buildAssignmentRoleAssignmentOutcome(
                                                            foundSubject,
                                                            assignment,
                                                            ex));
                                        });
                            }
                        }))
                .collect(Collectors.toSet());

        // The futures were collected into a set, so the order of the result rows does not follow
        // the order of the request.
        return CompletableFuture
                .allOf(outcomeFuture.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> {
                    final BulkSubjectRoleAssignmentResult bulkResult = new BulkSubjectRoleAssignmentResult();
                    final List<SubjectAssignmentResult> retSubjects = new ArrayList<>();

                    outcomeFuture
                            .stream()
                            .map(CompletableFuture::join)
                            .forEach(roleAssignment -> retSubjects.add(buildSubjectAssignmentResult(roleAssignment)));
                    bulkResult.setSubjects(retSubjects);
                    return bulkResult;
                });
    }

    /**
     * Folds role requests into the map, keyed by role name plus expiry. For example, admin with no
     * expiry becomes admin:: and admin expiring at 2030-01-01T00:00 becomes
     * admin::2030-01-01T00:00, so the same role with two different expiries stays as two entries.
     * Resources of entries with the same key are accumulated through addResources.
     */
    private void mergeRoles(
            Map<String, SubjectRoleAssignment> mergedRoleAssignments,
            List<SubjectRoleAssignment> roles
    ) {
        for (SubjectRoleAssignment roleReq : roles) {
            String expiresAtKeyPart = Optional.ofNullable(roleReq.getExpiresAt())
                    .map(LocalDateTime::toString)
                    .orElse("");
            String key = roleReq.getRoleName() + "::" + expiresAtKeyPart;

            // The first request for a key creates an accumulator holding only the name and expiry.
            // Its resources come in through addResources, like those of every later request with
            // that key.
            SubjectRoleAssignment accumulator = mergedRoleAssignments.computeIfAbsent(key, k -> {
                SubjectRoleAssignment newAssignment = new SubjectRoleAssignment();
                newAssignment.setRoleName(roleReq.getRoleName());
                newAssignment.setExpiresAt(roleReq.getExpiresAt());
                return newAssignment;
            });
            accumulator.addResources(roleReq.getResources());
        }
    }

    /**
     * Removes one role from every subject that holds it. Resources are resolved first, then the
     * role by name, including disabled roles, and a user-typed template without expiry is passed
     * to unassignRoleFromAll.
     */
    private CompletableFuture<Map<SubjectType, List<RoleAssignment>>> removeAllRoleAssignments(final BulkRoleAssignmentRequest bulkReq,
            final SubjectRoleAssignment role) {

        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByName(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(foundRole -> unassignRoleFromAll(
                                        bulkReq.getTenantId(),
                                aUserRoleAssignment().withResourceGroups(resources)
                                                             .withRole(foundRole)
                                                             .withTenantId(bulkReq.getTenantId())
                                )));
    }

    /**
     * Reset helpers that drop every role of one user, group or client through the matching
     * data-service call.
     */
    private CompletableFuture<Void> removeUserAllRoleAssignments(final BulkRoleAssignmentRequest bulkReq, final Subject user) {
        return unassignAllToUser(bulkReq.getTenantId(), user);
    }

    private CompletableFuture<Void> removeGroupAllRoleAssignments(final BulkRoleAssignmentRequest bulkReq, final Subject group) {
        return unassignAllToGroup(bulkReq.getTenantId(), group);
    }

    private CompletableFuture<Void> removeClientAllRoleAssignments(final BulkRoleAssignmentRequest bulkReq, final Subject client) {
        return unassignAllToClient(bulkReq.getTenantId(), client);
    }

    /**
     * Resolves resources, then the role by name, including disabled roles, and unassigns a
     * template carrying the requested expiry from the user. A failure at any step fails the
     * returned future.
     */
    private CompletableFuture<RoleAssignment> removeUserRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                       final SubjectRoleAssignment role, final Subject user) {

        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByName(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> unassignToUser(bulkReq.getTenantId(),
                                        user,
                                        aUserRoleAssignment().withResourceGroups(resources)
                                                             .withRole(foundRole)
                                                             .withTenantId(bulkReq.getTenantId())
                                                             .withExpiresAt(role.getExpiresAt())
                                )));
    }

    /**
     * Group variant of the same chain, built on a group template.
     */
    private CompletableFuture<RoleAssignment> removeGroupRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                        final SubjectRoleAssignment role, final Subject group) {

        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByName(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> unassignToGroup(bulkReq.getTenantId(),
                                        group,
                                        aGroupRoleAssignment().withResourceGroups(resources)
                                                              .withRole(foundRole)
                                                              .withTenantId(bulkReq.getTenantId())
                                                              .withExpiresAt(role.getExpiresAt())
                                )));
    }

    /**
     * Client variant of the same chain, built on a client template.
     */
    private CompletableFuture<RoleAssignment> removeClientRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                        final SubjectRoleAssignment role, final Subject client) {

        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByName(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> unassignToClient(bulkReq.getTenantId(),
                                        client,
                                        aClientRoleAssignment().withResourceGroups(resources)
                                                              .withRole(foundRole)
                                                              .withTenantId(bulkReq.getTenantId())
                                                              .withExpiresAt(role.getExpiresAt())
                                )));
    }

    /**
     * The assignment is stored only on success, and buildSubjectAssignmentResult reads the role
     * only from successful outcomes.
     */
    private static RoleAssignmentOutcome buildAssignmentRoleAssignmentOutcome(
            final Subject subject,
            final RoleAssignment assignment,
            final Throwable ex) {
        final var outcome = RoleAssignmentOutcome.withSubject(subject);

        if (ex == null) {
            outcome.setSuccess(true);
            outcome.setAssignment(assignment);
        } else {
            outcome.setSuccess(false);
            // Exception from future execution is wrapped on CompletionException,
            // take its cause as actual FormattableRuntimeException field
            outcome.setErrorMessage(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
        }
        return outcome;
    }

    /**
     * Builds an id-to-subject map. Collectors.toUnmodifiableMap throws IllegalStateException if
     * two loaded subjects share an id.
     */
    private static Map<UUID, Subject> getSubjectsByIdMap(List<Subject> subjects) {
        return subjects.stream().collect(Collectors.toUnmodifiableMap(Subject::getId, Function.identity()));
    }

    /**
     * Loads users with display names, or groups for any other type. It is only called for users
     * and groups.
     */
    private CompletableFuture<List<Subject>> loadSubjectsFailSafe(final String tenantId,
                                                          final SubjectType subjectType,
                                                          final List<UUID> subjectIds) {
        final CompletableFuture<List<Subject>> future;
        if (subjectType == SubjectType.user) {
            future = userGroupServiceGateway.getUsersWithDisplayName(tenantId, subjectIds);
        } else {
            future = userGroupServiceGateway.getGroups(tenantId, subjectIds);
        }
        // Any lookup failure is logged and turned into an empty list, so the bulk call continues
        // and these subjects are reported as not found.
        return future.exceptionally(
                ex -> {
                    log.warn("Failure when loading Subject names for role assignment.");
                    return new ArrayList<>();
                }).thenApply(l-> (List<Subject>) l);
    }

    /**
     * Loads clients by UUID. A lookup failure becomes an empty list as well, and each client is
     * converted to a client-typed SubjectImpl.
     */
    private CompletableFuture<List<Subject>> loadClientsFailSafe(final String tenantId,
                                                                 final List<UUID> subjectIds) {
        final CompletableFuture<List<OAuth2Client>> future;
        future = oAuth2ClientService.getOAuth2ClientsByUuids(tenantId, subjectIds);
        return future.exceptionally(
                ex -> {
                    log.warn("Failure when loading Subject names for role assignment.");
                    return new ArrayList<>();
                }).thenApply(
                oAuth2Clients -> oAuth2Clients
                        .stream()
                        .map(client -> new SubjectImpl(client.getUuid(), client.getDisplayName(), SubjectType.client))
                        .collect(Collectors.toList()));
    }

    private List<UUID> getUserSubjectIds(final BulkRoleAssignmentRequest request) {
        return getSubjectIdsBySubjectType(request, SubjectType.user);
    }

    private List<UUID> getGroupSubjectIds(final BulkRoleAssignmentRequest request) {
        return getSubjectIdsBySubjectType(request, SubjectType.group);
    }

    private List<UUID> getClientSubjectIds(final BulkRoleAssignmentRequest request) {
        return getSubjectIdsBySubjectType(request, SubjectType.client);
    }

    /**
     * Gathers the ids of one subject type from both the assign and the remove blocks. A null
     * request, set or subject set contributes none, and an id listed in several blocks appears
     * several times.
     */
    private List<UUID> getSubjectIdsBySubjectType(final BulkRoleAssignmentRequest request, final SubjectType subjectType) {
        if (request == null) {
            return List.of();
        }
        var assignSet = request.getAssignRoles();
        var removeSet = request.getRemoveRoles();

        var combinedAssignments = Stream.concat(
                assignSet != null ? assignSet.stream() : Stream.empty(),
                removeSet != null ? removeSet.stream() : Stream.empty()
        );

        return combinedAssignments
                .flatMap(assignmentReq -> {
                    Set<SubjectAssignment> subjects = assignmentReq.getSubjects();
                    return subjects != null ? subjects.stream() : Stream.empty();
                })
                .filter(subjectAssign -> subjectAssign.getType() == subjectType)
                .map(subjectAssign -> UUID.fromString(subjectAssign.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Builds an ASSIGN row. Role name and role display name are read from the stored assignment
     * only on success and are empty strings otherwise, because failed outcomes carry no
     * assignment.
     */
    private SubjectAssignmentResult buildSubjectAssignmentResult(final RoleAssignmentOutcome roleAssignment) {
        return new SubjectAssignmentResult()
                .withOperation(SubjectAssignmentResult.AssignmentOperation.ASSIGN)
                .withId(roleAssignment.getSubjectId())
                .withType(Optional
                        .ofNullable(roleAssignment.getSubjectType())
                        .map(Enum::toString)
                        .orElse(""))
                .withStatus(roleAssignment.isSuccess()
                        ? SubjectAssignmentResult.AssignmentStatus.SUCCESS
                        : SubjectAssignmentResult.AssignmentStatus.ERROR)
                .withReason(roleAssignment.getErrorMessage())
                .withDisplayName(roleAssignment.getSubjectName())
                .withRoleName(roleAssignment.isSuccess() ? roleAssignment.getAssignment().getRole().getRoleName() : "")
                .withRoleDisplayName(
                        roleAssignment.isSuccess() ? roleAssignment.getAssignment().getRole().getDisplayName() : ""
                );
    }

    /**
     * Turns the map of removed assignments by subject type into one success outcome per
     * assignment. A null map yields an empty list.
     */
    private List<RoleAssignmentOutcome> buildIndividualSubjectUnassignmentOutcomes(
            final Map<SubjectType, List<RoleAssignment>> subjectAssignment
    ) {
        List<RoleAssignmentOutcome> outcomes = new ArrayList<>();

        if (subjectAssignment == null) return outcomes;

        subjectAssignment.forEach(
                (key, value) -> value
                        .forEach(
                                assignment -> {
                                    Subject subject = getSubject(key, assignment);
                                    outcomes.add(
                                            buildUnassignRoleAssignmentOutcome(null, subject, assignment.getRole()));
                                }
                        )
        );
        return outcomes;
    }

    /**
     * Rebuilds the subject from the assignment entity by casting it to the entity class of the
     * given type. Any type other than user or group is treated as a client.
     */
    private static Subject getSubject(final SubjectType subjectType, final RoleAssignment assignment) {
        if (SubjectType.user.equals(subjectType)) {
            UserDb user = ((UserRoleAssignmentDb) assignment).getUser();

            // Users are named by display name when present and by username otherwise. For example,
            // a user with display name null and username jdoe is shown as jdoe.
            String fullNameOrUsername = Optional.ofNullable(user.getDisplayName()).orElse(user.getUsername());

            return new SubjectImpl(user.getId(), fullNameOrUsername, SubjectType.user);
        } else if (SubjectType.group.equals(subjectType)) {
            GroupDb group = ((GroupRoleAssignmentDb) assignment).getGroup();
            return new SubjectImpl(group.getId(), group.getName(), SubjectType.group);
        } else {
            OAuth2ClientDb client = ((ClientRoleAssignmentDb) assignment).getClient();
            return new SubjectImpl(client.getUuid(), client.getDisplayName(), SubjectType.client);
        }
    }

    /**
     * Removes every role of one subject and audits the reset only if that succeeded. The outcome
     * carries the subject but no role.
     */
    private CompletableFuture<RoleAssignmentOutcome> performSubjectRoleReset(
            BulkRoleAssignmentRequest bulkReq,
            Subject foundSubject,
            AuditContext auditContext) {
        CompletableFuture<Void> unassignmentFuture;
        if (foundSubject.getType() == SubjectType.user) {
            unassignmentFuture = removeUserAllRoleAssignments(bulkReq, foundSubject);
        } else if (foundSubject.getType() == SubjectType.group) {
            unassignmentFuture = removeGroupAllRoleAssignments(bulkReq, foundSubject);
        } else {
            unassignmentFuture = removeClientAllRoleAssignments(bulkReq, foundSubject);
        }

        return unassignmentFuture
                .whenCompleteAsync((assignment, ex) -> auditRoleReset(
                        bulkReq.getTenantId(),
                        foundSubject,
                        auditContext,
                        ex))
                .handle((assignment, ex) -> buildUnassignRoleAssignmentOutcome(ex, foundSubject));
    }

    /**
     * Removes one requested role from a subject, audits the removal on success, and builds an
     * outcome whose role falls back to a name-only role when the removed assignment is not
     * available.
     */
    private CompletableFuture<RoleAssignmentOutcome> performSubjectRoleUnassignment(
            BulkRoleAssignmentRequest bulkReq,
            Subject foundSubject, SubjectRoleAssignment role, AuditContext auditContext) {

        CompletableFuture<RoleAssignment> unassignmentFuture;
        if (foundSubject.getType() == SubjectType.user) {
            unassignmentFuture = removeUserRoleAssignment(bulkReq, role, foundSubject);
        } else if (foundSubject.getType() == SubjectType.group) {
            unassignmentFuture = removeGroupRoleAssignment(bulkReq, role, foundSubject);
        } else {
            unassignmentFuture = removeClientRoleAssignment(bulkReq, role, foundSubject);
        }

        return unassignmentFuture
                .whenCompleteAsync(
                        (assignment, ex)->
                                auditRoleAssignmentInfo(assignment, foundSubject, Audit.Type.UNASSIGN, auditContext, ex))
                .handle(
                        (assignment, ex) -> {
                            Role placeholderRole = new RoleDb().withRoleName(role.getRoleName());
                            // The data service returned no assignment and no error. The outcome is
                            // then a success naming the requested role.
                            if (assignment == null && ex == null) {
                                return buildUnassignRoleAssignmentOutcome(null, foundSubject, placeholderRole);
                            } else {
                                // On failure with no assignment, for example when the role lookup
                                // failed, the name-only role is used so the row still shows what
                                // was requested.
                                Role roleToUnassign = (assignment != null) ? assignment.getRole() : placeholderRole;
                                return buildUnassignRoleAssignmentOutcome(ex, foundSubject, roleToUnassign);
                            }
                        });
    }

    /**
     * Sends one assign or unassign audit event on the executor. Failed operations are skipped with
     * a warning, and an exception raised while sending is logged and swallowed, so auditing never
     * changes an outcome.
     */
    private CompletableFuture<Void> auditRoleAssignmentInfo(
                                                    final RoleAssignment roleAssignment,
                                                    final Subject subject,
                                                    final Audit.Type auditType,
                                                    final AuditContext context,
            Throwable ex) {
        if (ex != null) {
            log.warn("Role assignment operation {} failed. Skipping audit of this event", auditType, ex);
            return CompletableFuture.completedFuture(null);
        }

        log.debug("Trying to audit RoleAssignment: {}, auditType:{}", roleAssignment, auditType);

        return CompletableFuture.runAsync(
                                    () -> auditService.auditRoleAssignment(roleAssignment, subject, auditType, context),
                                    executor)
                            .exceptionally(
                                    auditEx -> {
                                        log.error(
                                        "Failed to send audit event for {} role assignment (Audit type: {}): {}",
                                        subject.getType(), auditType, auditEx.getMessage(), auditEx);
                                        return null;
                                    });
    }

    /**
     * Audits each assignment returned by a removal-from-all as an UNASSIGN event, rebuilding each
     * subject from its entity. Nothing is audited when the removal failed.
     */
    private void auditSubjectsForUnassignment(final Map<SubjectType, List<RoleAssignment>> subjectAssignment,
                                              final AuditContext auditContext,
                                              final Throwable ex) {
        if (ex != null) {
            log.warn("Role unassignment failed. Skipping audit of this event", ex);
            return;
        }
        subjectAssignment.forEach(
                (subjectType, assignments) -> {
                    if (CollectionUtils.isNotEmpty(assignments)) {
                        assignments.forEach(
                                assignment -> {
                                    Subject subject = getSubject(subjectType, assignment);
                                    auditRoleAssignmentInfo(assignment,
                                            subject,
                                            Audit.Type.UNASSIGN,
                                            auditContext, null);
                                });
                    }
                });
    }

    /**
     * Sends one reset audit event on the executor after a successful reset. Failures to send are
     * logged and swallowed.
     */
    private CompletableFuture<Void> auditRoleReset(final String tenantId, final Subject subject,
                                                   final AuditContext context, Throwable ex) {
        if (ex != null) {
            log.warn("Role reset failed. Skipping audit of this event", ex);
            return CompletableFuture.completedFuture(null);
        }

        log.debug("Trying to audit role reset: auditType:{}", Audit.Type.RESET);

        return CompletableFuture.runAsync(() -> auditService.auditResetRoles(tenantId, subject, context), executor)
                                .exceptionally(auditEx -> {
                                    log.error("Failed to send audit event for {} role reset: {}",
                                            subject.getType(), auditEx.getMessage(), auditEx);
                                    return null;
                                });
    }

    /**
     * Used by the expiry cleanup. The audit context is obtained when this runs, on whichever
     * thread completes the deletion.
     */
    private void auditUnassignRoleAssignment(final SubjectType subjectType,
                                               final RoleAssignment roleAssignment) {
            auditService.auditRoleAssignment(
                    roleAssignment,
                    getSubject(subjectType, roleAssignment),
                    Audit.Type.UNASSIGN,
                    AuditContext.getOrCreate());
    }

    /**
     * Resolves resources, then the role through the enabled-only lookup, and assigns a template
     * carrying the requested expiry to the user. A failure at any step fails the future, which the
     * caller turns into an error outcome.
     */
    private CompletableFuture<RoleAssignment> createUserRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                       final SubjectRoleAssignment role,
                                                                       final Subject user) {
        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByTenantAndNameAndEnabled(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> assignToUser(bulkReq.getTenantId(),
                                        user,
                                        aUserRoleAssignment().withResourceGroups(resources)
                                                             .withRole(foundRole)
                                                             .withTenantId(bulkReq.getTenantId())
                                                             .withExpiresAt(role.getExpiresAt())
                                )));
    }

    /**
     * Group variant of the same chain. It also accepts enabled roles only.
     */
    private CompletableFuture<RoleAssignment> createGroupRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                        final SubjectRoleAssignment role,
                                                                        final Subject group) {
        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByTenantAndNameAndEnabled(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> assignToGroup(bulkReq.getTenantId(),
                                        group,
                                        aGroupRoleAssignment().withResourceGroups(resources)
                                                              .withRole(foundRole)
                                                              .withTenantId(bulkReq.getTenantId())
                                                              .withExpiresAt(role.getExpiresAt())
                                )));
    }

    /**
     * Client variant of the same chain. It also accepts enabled roles only.
     */
    private CompletableFuture<RoleAssignment> createClientRoleAssignment(final BulkRoleAssignmentRequest bulkReq,
                                                                         final SubjectRoleAssignment role,
                                                                         final Subject client) {
        final var key = resourceGroupService.getResourceGroupsByIds(bulkReq.getTenantId(), role.getResources());
        return key.thenCompose(
                resources -> roleService.getRoleByTenantAndNameAndEnabled(bulkReq.getTenantId(), role.getRoleName())
                        .thenCompose(
                                foundRole -> assignToClient(bulkReq.getTenantId(),
                                        client,
                                        aClientRoleAssignment().withResourceGroups(resources)
                                                               .withRole(foundRole)
                                                               .withTenantId(bulkReq.getTenantId())
                                                               .withExpiresAt(role.getExpiresAt())
                                )));
    }

}
