/*
 * Creates, updates, patches, deletes, reads and searches groups and their memberships, and returns
 * every result as a CompletableFuture. Write paths first pass the group through
 * processDefaultsAndValidate, which rejects the ALL_USERS group, resolves directory and domain,
 * requires a sync client for non-JIT directories and settles the id and external id.
 * validateAndGetMembersToUpdate then resolves member internal ids, and GroupDataService persists
 * the change. Successful writes are audited through AuditService and then reported to
 * EntityOperationListener. Most stages continue on the injected executor, while the read, count
 * and provisioning-status methods mostly hand straight through to GroupDataService.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.collect.Sets;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.exception.GroupExternalIdUniquenessException;
import com.vmware.vidm.usergroup.datastore.exception.GroupNameAndDomainUniquenessException;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Membership;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.ProvisionedEntity;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryEntityModificationNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.group.AllUserGroupModificationForbiddenException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupMembershipException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupVersionMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;
import com.vmware.vidm.usergroup.scim2.GroupQueryBuilderService;
import com.vmware.vidm.usergroup.scim2.HqlQuery;
import com.vmware.vidm.usergroup.scim2.SortBy;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@TraceSubsegment
public class GroupServiceImpl implements GroupService {

    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    /**
     * These are readable values for the isCreate flag of processDefaultsAndValidate. true lets
     * setGroupIdOrExternalId resolve or generate an id, and false keeps whatever id the group
     * already carries.
     */
    private static final boolean IS_CREATE = true;
    private static final boolean IS_NOT_CREATE = false;

    private final GroupDataService groupDataService;
    private final AuditService auditService;
    private final GroupQueryBuilderService groupQueryBuilderService;
    private final DirectoryDomainResolverService directoryDomainResolverService;
    private final EntityOperationListener entityOperationListener;
    /**
     * Nearly every async stage in this class passes this executor, so follow-up work runs on it
     * rather than on the thread that completed the previous future.
     */
    private final ContextPassingExecutor executor;
    private final EntityFactory entityFactory;

    /**
     * Spring injects every collaborator here; the executor is the bean qualified as
     * businessOperationsExecutorUgs, not any other ContextPassingExecutor.
     */
    @Autowired
    public GroupServiceImpl(GroupDataService groupDataService,
                            AuditService auditService,
                            DirectoryDomainResolverService directoryDomainResolverService,
                            GroupQueryBuilderService groupQueryBuilderService,
                            EntityOperationListener entityOperationListener,
                            EntityFactory entityFactory,
                            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.groupDataService = groupDataService;
        this.auditService = auditService;
        this.directoryDomainResolverService = directoryDomainResolverService;
        this.groupQueryBuilderService = groupQueryBuilderService;
        this.entityOperationListener = entityOperationListener;
        this.entityFactory = entityFactory;
        this.executor = executor;
    }

    /**
     * Given INPUT.
     *  - group Group entity
     * POSTCONDITION.
     *  - Group IS created and the internal ID is provided.
     *  @return CompletableFuture<Group> Created group entity with an assigned internal ID
     */
    @Override
    public CompletableFuture<Group> save(@Valid Group group, final Optional<String> clientId) {
        log.info("Creating Group with name {}", group.getName());
        // The order is validate and default, persist with members, audit the group CREATE, audit
        // every supplied member as an addition with no deletions, then call postGroupCreate, whose
        // return value becomes the result. The group passed in, not the value of the first stage,
        // is what saveGroupWithMembers receives. A failure in any stage skips the later ones, so
        // nothing is audited or reported for a rejected group.
        return processDefaultsAndValidate(group, Optional.empty(), clientId, IS_CREATE)
                .thenComposeAsync(ignoredIntermediateResult -> saveGroupWithMembers(group), executor)
                .thenComposeAsync(updatedGroup ->
                     auditGroupModification(updatedGroup, Optional.empty(), Audit.Type.CREATE)
                        .thenCompose(none -> auditGroupMemberModification(updatedGroup,
                                updatedGroup.getMembers().orElse(Collections.emptyList()), Collections.emptyList()))
                        .thenApply(ignoredIntermediateResult -> updatedGroup), executor)
                .thenApplyAsync(entityOperationListener::postGroupCreate, executor);
    }

    @Override
    public CompletableFuture<Group> save(@Valid Group group) {
        log.info("Creating Group with name {}", group.getName());
        // This overload takes no client id and skips processDefaultsAndValidate. It runs no
        // ALL_USERS check and no sync-client check, and it uses the single-argument
        // resolveGroupId, which keeps an id that is already set. Auditing and the listener call
        // match the other save.
        return processDefaultsForMigration(group)
                .thenComposeAsync(ignoredIntermediateResult -> saveGroupWithMembers(group), executor)
                .thenComposeAsync(updatedGroup ->
                        auditGroupModification(updatedGroup, Optional.empty(), Audit.Type.CREATE)
                                .thenCompose(none -> auditGroupMemberModification(updatedGroup,
                                        updatedGroup.getMembers().orElse(Collections.emptyList()), Collections.emptyList()))
                                .thenApply(ignoredIntermediateResult -> updatedGroup), executor)
                .thenApplyAsync(entityOperationListener::postGroupCreate, executor);
    }

    @Override
    public CompletableFuture<Group> createAllUsersGroup(final String tenantId) {
        // A fresh random id is used for each call; pass an id explicitly through the overload to
        // recreate the group under a known id.
        return createAllUsersGroup(tenantId, UUID.randomUUID());
    }

    @Override
    public CompletableFuture<Group> createAllUsersGroup(final String tenantId, final UUID allUsersGroupId) {
        // The ALL_USERS group is built directly and saved through saveGroupWithMembers, bypassing
        // processDefaultsAndValidate. That bypass is required because validateGroup would reject
        // this very name. The group gets directory internal id 0 and is neither audited nor
        // reported to the listener.
        return CompletableFuture.supplyAsync(() -> entityFactory.createGroup()
                .withId(allUsersGroupId)
                .withName("ALL_USERS")
                .withDomain("vcfsso.local")
                .withDescription("Default group with all users in the tenant.")
                .withDirectoryInternalId(0)
                .withTenantId(tenantId), executor)
                .thenComposeAsync(this::saveGroupWithMembers, executor)
                .thenApply(allUsersGroup -> {
                    // Memberships can be added only after the save, because they need the internal
                    // id the store has just assigned.
                    groupDataService.fullAddAllUsersGroupMemberships(tenantId, allUsersGroup.getInternalId());
                    return allUsersGroup;
                });
    }

    private CompletableFuture<Group> saveGroupWithMembers(final Group group) {
        // The account identifier is set first, and then the group's own member list is resolved as
        // pure additions. Only the left set of the pair, the internal ids to add, goes to save.
        // exceptionally sits after the save, so it also receives failures from member resolution,
        // such as GroupMembershipException. handleUniquenessException rethrows those wrapped,
        // unchanged.
        return populateGroupAcct(group)
                .thenCompose(updatedGroup ->
                        validateAndGetMembersToUpdate(updatedGroup, updatedGroup.getMembers().orElse(Collections.emptyList()), Collections.emptyList())
                                .thenComposeAsync(membersPairValidated ->
                                        groupDataService.save(updatedGroup, membersPairValidated.getLeft()), executor)
                                .exceptionally(ex -> handleUniquenessException(updatedGroup, ex))
                );
    }

    private CompletableFuture<Group> populateGroupAcct(final Group group) {
        // Utils.buildAccountIdentifier combines name and domain, so a domain must already be
        // resolved when this runs.
        return CompletableFuture.completedFuture(group
                .withAcct(Utils.buildAccountIdentifier(group.getName(), group.getDomain())));
    }


    /**
     * Populates the ID of provided group entity.
     * @param group the group to process (JIT or provisioned retrieved directory type)
     * @param directory the corresponding directory entity for group
     * @return the group with its ID applied
     */
    private CompletableFuture<Group> resolveGroupId(final Group group, Directory directory) {

        // A JIT group that arrives with an id keeps it. For every other directory type a supplied
        // id is replaced below, either by a tombstone match or by a random UUID.
        if (DirectoryType.JIT.equals(directory.getType()) && Objects.nonNull(group.getId()) ) {
            return CompletableFuture.completedFuture(group);
        }

        // Without an external id there is nothing to match against earlier records, so a random
        // UUID is assigned at once.
        if (StringUtils.isBlank(group.getExternalId())) {
            log.debug("ExternalId is not present on group, skipping tombstone lookup.");
            return CompletableFuture.completedFuture(UUID.randomUUID())
                    .thenApply(group::withId);
        }

        // If a group with the same tenant and external id was known before, its UUID is reused;
        // otherwise a random one is generated. For example, re-provisioning external id "g1" after
        // a deletion gets back the old UUID when the store still returns it.
        return groupDataService.findPreviouslyKnownId(group.getTenantId(), group.getExternalId())
                .thenApply(previouslyKnownIdOptional -> {
                    previouslyKnownIdOptional.ifPresent(knownUUID -> log.debug("Found previously saved UUID for group: {}.", knownUUID));
                    return previouslyKnownIdOptional.orElseGet(UUID::randomUUID);
                }).thenApply(group::withId);
    }

    /**
     * Populates the ID of provided group entity.
     * @param group the group to process
     * @return the group with its ID applied
     */
    private CompletableFuture<Group> resolveGroupId(final Group group) {

        // Unlike the directory-aware overload, any non-null id is kept whatever the directory
        // type. The migration save relies on this so that imported ids survive.
        if (Objects.nonNull(group.getId())) {
            return CompletableFuture.completedFuture(group);
        }

        // The id is generated randomly here, and the store lookup that follows is skipped.
        if (StringUtils.isBlank(group.getExternalId())) {
            log.debug("ExternalId is not present on group, skipping tombstone lookup.");
            return CompletableFuture.completedFuture(UUID.randomUUID())
                    .thenApply(group::withId);
        }

        // The fallback order matches the directory-aware overload: previously known id first, then
        // a random UUID.
        return groupDataService.findPreviouslyKnownId(group.getTenantId(), group.getExternalId())
                .thenApply(previouslyKnownIdOptional -> {
                    previouslyKnownIdOptional.ifPresent(knownUUID -> log.debug("Found previously saved UUID for group: {}.", knownUUID));
                    return previouslyKnownIdOptional.orElseGet(UUID::randomUUID);
                }).thenApply(group::withId);
    }

    /**
     * Given INPUT.
     *  - id UUID
     * PRECONDITION.
     *  - ID IS valid UUID.
     * POSTCONDITION.
     *  - Group IS deleted based on its ID.
     * @return CompletableFuture<Void>
     *  EXCEPTIONALLY, GroupNotFoundException if the group does not exist or
     *  AllUserGroupModificationForbiddenException for the ALL_USERS group
     */
    @Override
    public CompletableFuture<Void> softDelete(final String tenantId, final UUID groupId) {
        log.info("Deleting group with id: {}", groupId);
        // Steps run in order: fetch, throw GroupNotFoundException if absent, reject ALL_USERS, run
        // the preGroupDelete listener (which may itself fail the chain), delete with flags (false,
        // true), audit DELETE, then postGroupDelete. The audit follows the delete, so a failed
        // delete leaves no DELETE audit record. The final stage drops the group to return Void.
        return groupDataService.get(tenantId, groupId)
                .thenApplyAsync(optional -> optional
                        .orElseThrow(() -> GroupNotFoundException.withId(groupId)), executor)
                .thenApplyAsync(this::throwIfAllUsersGroup, executor)
                .thenComposeAsync(entityOperationListener::preGroupDelete, executor)
                .thenComposeAsync(group -> groupDataService.delete(group, false, true)
                        .thenApply(ignoredIntermediateResult -> group), executor)
                .thenComposeAsync(updatedGroup -> auditGroupModification(updatedGroup, Optional.empty(), Audit.Type.DELETE), executor)
                .thenApplyAsync(entityOperationListener::postGroupDelete, executor)
                .thenApply(ignore -> null);
    }

    @Override
    public CompletableFuture<Void> deleteAllUsersGroup(String tenantId) {
        log.info("Begin deleting ALL_USERS_GROUP");
        // The group is looked up by the exact name "ALL_USERS". Unlike softDelete there is no
        // ALL_USERS rejection, audit or listener call, and delete receives the flags (true,
        // false).
        return groupDataService.get(tenantId, "ALL_USERS")
                .thenComposeAsync(groupOptional ->
                        groupOptional.map(group -> {
                            return groupDataService.delete(group, true, false);
                        }).orElseGet(() -> {
                            // A missing group is logged and treated as success, so tenant removal
                            // can go on.
                            log.warn("ALL_USERS group missing when deleting tenant: {}", tenantId);
                            return CompletableFutures.COMPLETED_VOID_FUTURE;
                        }), executor);
    }

    private Group throwIfAllUsersGroup(Group group) {
        // The comparison ignores case, so a group named "all_users" is protected just as
        // "ALL_USERS" is.
        if ("ALL_USERS".equalsIgnoreCase(group.getName())) {
            log.warn("Modifications to ALL_USERS group is not allowed.");
            throw AllUserGroupModificationForbiddenException.withAllUsersGroupUneditable();
        }
        return group;
    }

    /**
     * Given INPUT.
     *  - group Group
     * PRECONDITION.
     *  - group with provided ID exists
     *  - group version provided matches the database version
     * POSTCONDITION.
     *  - Group IS updated
     *  @return CompletableFuture<Group> Updated Group entity
     */
    @Override
    public CompletableFuture<Group> update(@Valid Group group, Optional<String> clientId) {
        log.info("Updating Group with id: {}", group.getId());
        // The provided group is checked for the ALL_USERS name before the fetch.
        // validateGroupUpdate then checks the stored group and the version. A missing group fails
        // with GroupNotFoundException before any defaulting or write happens.
        return validateGroup(group)
                .thenComposeAsync(none -> groupDataService.get(group.getTenantId(), group.getId()), executor)
                .thenApply(fetchedGroupOptional ->
                        fetchedGroupOptional.orElseThrow(() -> GroupNotFoundException.withId(group.getId()))
                )
                .thenApply(fetchedGroup -> validateGroupUpdate(fetchedGroup, group))
                .thenComposeAsync(fetchedGroup -> {
                    // A copy of the stored group is taken before processDefaultsAndValidate calls
                    // fill on fetchedGroup. The UPDATE audit later compares the result against
                    // this copy. Members are replaced only when the provided group carries a
                    // member list; an empty Optional leaves memberships untouched.
                    final Group initialGroup = fetchedGroup.copy();
                    return processDefaultsAndValidate(group, Optional.of(fetchedGroup), clientId, IS_NOT_CREATE)
                            .thenComposeAsync(
                                    validatedGroup -> updateGroupWithGroupMembers(
                                            Optional.of(validatedGroup), initialGroup, validatedGroup.getMembers()
                                    ),
                                    executor
                            );
                }, executor);
    }

    private CompletableFuture<Group> auditGroupModification(Group group, Optional<Group> optionalGroup, Audit.Type updateAuditType) {
        // The audit result is discarded and the group is passed on, so this can sit in the middle
        // of a chain.
        return auditService.auditGroupModification(group, optionalGroup, updateAuditType)
                .thenApply(none -> group);
    }

    private CompletableFuture<Void> auditGroupMemberModification(Group group,
                                                                 List<GroupMember> membersToAdd, List<GroupMember> membersToDelete) {
        // When both lists are empty (or null, which CollectionUtils.isEmpty also treats as empty)
        // no member audit is written.
        if (CollectionUtils.isEmpty(membersToAdd) && CollectionUtils.isEmpty(membersToDelete)) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return auditService.auditGroupMember(group, membersToAdd, membersToDelete)
                .thenAccept(none -> {
                });
    }

    /**
     * Given INPUT.
     *  - group Group
     * PRECONDITION.
     *  - group with provided ID exists
     * POSTCONDITION.
     *  - Group IS updated if a patched group is present
     *  - Group members ARE replaced by the provided members
     * @return CompletableFuture<Group> Updated Group entity
     */
    @Override
    public CompletableFuture<Group> patchGroupReplacingMembers(final Optional<Group> patchedGroupOpt,
                                                               final List<GroupMember> membersToReplace,
                                                               final Optional<String> clientId,
                                                               final Group existingGroup) {
        log.info("Updating Group with id: {} replacing members using patch call. Group updated? {}",
                existingGroup.getId(), patchedGroupOpt.isPresent());
        // The copy is the baseline for the UPDATE audit, taken before defaulting can fill
        // existingGroup.
        final Group initialGroup = existingGroup.copy();
        // Wrapping membersToReplace in Optional.of always selects the replace path, so an empty
        // list removes every current member. Optional.of throws a NullPointerException if the list
        // is null. With no patched group present, only memberships change.
        return processDefaultsAndValidate(patchedGroupOpt, Optional.of(existingGroup), clientId)
                .thenComposeAsync(
                        validatedAndFilledGroupOpt ->
                                updateGroupWithGroupMembers(validatedAndFilledGroupOpt, initialGroup, Optional.of(membersToReplace)),
                        executor
                );
    }

    /**
     * Given INPUT.
     *  - group Group
     * PRECONDITION.
     *  - group with provided ID exists
     * POSTCONDITION.
     *  - Group IS updated
     * @return CompletableFuture<Group> Updated Group entity
     * @throws GroupMembershipException if member internal id could not be found
     */
    @Override
    public CompletableFuture<Group> patchGroupAndMembers(final Optional<Group> patchedGroupOpt,
                                                                 final List<GroupMember> membersToAddOrUpdate,
                                                                 final List<GroupMember> membersToDelete,
                                                                 final Optional<String> clientId,
                                                                 final Group existingGroup) {
        log.info("Updating Group with id: {} and members using patch call. Group updated? {}",
                existingGroup.getId(), patchedGroupOpt.isPresent());
        // The copy is the baseline for the UPDATE audit, taken before defaulting can fill
        // existingGroup.
        final Group initialGroup = existingGroup.copy();
        // The add and delete lists are applied as given, with no diff against the current members,
        // unlike patchGroupReplacingMembers.
        return processDefaultsAndValidate(patchedGroupOpt, Optional.of(existingGroup), clientId)
                .thenComposeAsync(
                        validatedAndFilledGroup ->
                                updateGroupWithGroupMembers(validatedAndFilledGroup, membersToAddOrUpdate, membersToDelete, initialGroup),
                        executor
                );
    }

    /**
     * Wrapper method for handling an Optional<Group> type.
     * @param patchedGroupOpt may or may not have a value
     * @param existingGroupOpt may or may not have a value
     * @param clientId client requesting the operation
     * @return a future with the processed group if one was provided, otherwise an empty optional
     */
    private CompletableFuture<Optional<Group>> processDefaultsAndValidate(
            final Optional<Group> patchedGroupOpt,
            final Optional<Group> existingGroupOpt,
            final Optional<String> clientId) {

        // An absent patch yields a completed empty Optional, so no validation, directory
        // resolution or ALL_USERS check runs for it. Callers then update memberships only.
        return patchedGroupOpt
                .map(patchedGroup -> processDefaultsAndValidate(patchedGroup, existingGroupOpt, clientId, IS_NOT_CREATE)
                        .thenApply(Optional::of))
                .orElseGet(() -> CompletableFuture.completedFuture(patchedGroupOpt));
    }

    /**
     * Ensures provided entity meets the defaulting requirements and adheres to service requirements
     * @param groupToCreateOrUpdate the group to create or update
     * @param existingGroupOpt the existing group
     * @param clientId the client ID if known
     * @param isCreate whether the group is being created
     * @return a future with the appropriately populated entity if the operation is allowed, exceptionally otherwise
     *  DirectoryEntityModificationNotAllowedException: if the request attempts to modify a non JIT directory entity
     *                                                  and is not from a sync client
     */
    private CompletableFuture<Group> processDefaultsAndValidate(final Group groupToCreateOrUpdate,
                                                                final Optional<Group> existingGroupOpt,
                                                                final Optional<String> clientId,
                                                                final Boolean isCreate) {
        // The existing group and the incoming group must be distinct objects, since the final
        // stage fills the existing group from the processed one. After that check, the ALL_USERS
        // name is rejected, directory and domain are resolved, the sync-client rule is applied,
        // the id and external id are set, and the directory internal id, domain and
        // domainDefaulted flag are copied on. With an existing group, the filled existing group is
        // returned; otherwise the processed group itself.
        return CompletableFuture.runAsync(() -> {
                    existingGroupOpt
                            .filter(existingGroup -> existingGroup == groupToCreateOrUpdate)
                            .ifPresent(e -> {
                                throw new IllegalArgumentException("Existing group can not be same object as group being updated");
                            });
                }, executor)
                .thenCompose(none -> validateGroup(groupToCreateOrUpdate))
                .thenComposeAsync(none -> directoryDomainResolverService.resolveDirectoryAndDomain(groupToCreateOrUpdate,
                        existingGroupOpt, clientId), executor)
                .thenComposeAsync(resolution -> {
                    // JIT directories allow changes from any client. Every other directory type
                    // needs the resolution to carry a sync client configuration.
                    if (!DirectoryType.JIT.equals(resolution.getDirectory().getType())) {
                        log.debug("Resolved directory: {}, domain: {}, domainDefaulted: {}, syncclient: {} for group with name {} and id {}",
                                resolution.getDirectory().getName(), resolution.getDomain(), resolution.isDomainDefaulted(),
                                resolution.getSyncClientConfiguration().map(SyncClientConfiguration::getClientId), groupToCreateOrUpdate.getName(), groupToCreateOrUpdate.getId());
                        if (resolution.getSyncClientConfiguration().isEmpty()) {
                            log.warn("Disallowing {} of group with name: {} by client {} since it is not sync client",
                                    existingGroupOpt.isPresent() ? "edit" : "create",
                                    existingGroupOpt.map(Group::getName).orElse(groupToCreateOrUpdate.getName()),
                                    clientId);
                            // The flag tells the exception whether an edit (true) or a create
                            // (false) was refused, matching the word used in the log line above.
                            throw new DirectoryEntityModificationNotAllowedException(existingGroupOpt.isPresent());
                        }
                    }
                    return setGroupIdOrExternalId(
                            groupToCreateOrUpdate, existingGroupOpt.map(ProvisionedEntity::getExternalId), resolution.getDirectory(), isCreate)
                            .thenApply(group -> group
                            .withDirectoryInternalId(resolution.getDirectory().getInternalId())
                            .withDomain(resolution.getDomain())
                            .withDomainDefaulted(resolution.isDomainDefaulted())
                    );
                }, executor)
                .thenApply(groupWithDomainResolved -> existingGroupOpt
                        .map(existingGroup -> existingGroup.fill(groupWithDomainResolved))
                        .orElse(groupWithDomainResolved));
    }

    private CompletableFuture<Group> processDefaultsForMigration(final Group groupToCreateOrUpdate) {
        // For migration, directory and domain are resolved with no existing group and no client
        // id, and no sync-client check follows. Any directory type is accepted.
        return directoryDomainResolverService.resolveDirectoryAndDomain(groupToCreateOrUpdate,
                        Optional.empty(), Optional.empty())
                .thenComposeAsync(resolution -> {
                    log.debug("Resolved directory: {}, domain: {}, domainDefaulted: {}, group with name {} and id {}",
                            resolution.getDirectory().getName(), resolution.getDomain(), resolution.isDomainDefaulted(),
                            groupToCreateOrUpdate.getName(), groupToCreateOrUpdate.getId());
                    // The single-argument setGroupIdOrExternalId keeps an existing id, then the
                    // resolved directory and domain values are applied as in
                    // processDefaultsAndValidate.
                    return setGroupIdOrExternalId(groupToCreateOrUpdate, resolution.getDirectory())
                            .thenApply(group -> group
                            .withDirectoryInternalId(resolution.getDirectory().getInternalId())
                            .withDomain(resolution.getDomain())
                            .withDomainDefaulted(resolution.isDomainDefaulted())
                    );
                }, executor);
    }

    private CompletableFuture<Group> setGroupIdOrExternalId(Group group, final Optional<String> existingExternalId,
                                                            final Directory directory, final boolean isCreate) {

        // OKTA groups without an external id get the group id as their external id
        CompletableFuture<Group> resolveGroupIdFuture = (isCreate) ? resolveGroupId(group, directory)
                : CompletableFuture.supplyAsync(() -> group, executor);

        // On update, isCreate is false, so the group keeps its current id and only the external id
        // defaulting below can change it.
        return resolveGroupIdFuture.thenApply(groupWithId -> {
            // This defaulting applies only to the directory source named in the condition, and
            // only when the external id is blank.
            if (DirectorySourceType.OKTA.equals(directory.getSource()) && StringUtils.isBlank(groupWithId.getExternalId())) {
                log.debug("Defaulting external id to id for OKTA group");
                // On create the new id string becomes the external id. On update the stored
                // external id is preferred, falling back to the id. For example, if an update
                // sends a blank external id and the stored one is "abc", "abc" is kept.
                // requireNonNull throws a NullPointerException when the group has no id.
                final String externalId = isCreate
                        ? Objects.requireNonNull(groupWithId.getId()).toString()
                        : existingExternalId.orElse(Objects.requireNonNull(groupWithId.getId()).toString());
                groupWithId.withExternalId(externalId);
            }
            return groupWithId;
        });
    }

    private CompletableFuture<Group> setGroupIdOrExternalId(Group group, final Directory directory) {

        // OKTA groups without an external id get the group id as their external id
        CompletableFuture<Group> resolveGroupIdFuture = resolveGroupId(group);

        return resolveGroupIdFuture.thenApply(groupWithId -> {
            // Same defaulting rule as the four-argument overload, but always in create style: the
            // id string becomes the external id.
            if (DirectorySourceType.OKTA.equals(directory.getSource()) && StringUtils.isBlank(groupWithId.getExternalId())) {
                log.debug("Defaulting external id to id for OKTA group");
                final String externalId = Objects.requireNonNull(groupWithId.getId()).toString();
                groupWithId.withExternalId(externalId);
            }
            return groupWithId;
        });
    }

    private CompletableFuture<Void> validateGroup(Group group) { // NOSONAR
        // Runs the ALL_USERS name check on the executor so that its exception fails the returned
        // future instead of escaping synchronously.
        return CompletableFuture.runAsync(() -> {
            throwIfAllUsersGroup(group);
        }, executor);
    }
   
    /**
     * Updates Group with members provided in patch operation as update request may contain members replace values
     */
    private CompletableFuture<Group> updateGroupWithGroupMembers(
            final Optional<Group> groupToUpdateOpt,
            final Group originalGroup,
            final Optional<List<GroupMember>> optionalGroupMembers
    ) {
        // A present member list means replace semantics. The current members are loaded and diffed
        // by updateGroupWithFilteredMembers. An absent list passes two empty lists, so only the
        // group attributes are written.
        return optionalGroupMembers.map(groupMembers ->
                groupDataService.getGroupMembers(originalGroup.getTenantId(), originalGroup.getInternalId())
                        .thenComposeAsync(currentMembers ->
                                updateGroupWithFilteredMembers(groupMembers, currentMembers, groupToUpdateOpt, originalGroup),
                                executor)
                ).orElseGet(() ->
                updateGroupWithGroupMembers(groupToUpdateOpt, Collections.emptyList(), Collections.emptyList(), originalGroup)
        );
    }

    private CompletableFuture<Group> updateGroupWithGroupMembers(
            final Optional<Group> groupToUpdateOpt,
            final List<GroupMember> membersToAddOrUpdate,
            final List<GroupMember> membersToDelete,
            final Group originalGroup
    ) {
        // Members are resolved first. When a group update is present, groupDataService.update gets
        // the delete set (right) and the add set (left), uniqueness failures become
        // GroupAlreadyExistsException, an UPDATE audit is written against originalGroup, and
        // postGroupUpdate supplies the result. Without a group update only memberships are changed
        // and postGroupMembershipUpdate runs. In both cases the member audit uses the lists as
        // given, and the method returns the updated group or else originalGroup.
        return validateAndGetMembersToUpdate(originalGroup, membersToAddOrUpdate, membersToDelete)
                .thenComposeAsync(membersPairValidated -> groupToUpdateOpt
                    .map(groupToUpdate ->
                        groupDataService.update(groupToUpdate, membersPairValidated.getRight(), membersPairValidated.getLeft())
                            .exceptionally(ex -> handleUniquenessException(groupToUpdateOpt.orElse(originalGroup), ex))
                            .thenComposeAsync(updatedGroup ->
                                auditGroupModification(updatedGroup, Optional.of(originalGroup), Audit.Type.UPDATE)
                                    .thenApply(none -> entityOperationListener.postGroupUpdate(updatedGroup)), executor)
                            .thenApply(Optional::of)
                    )
                    .orElseGet(() -> groupDataService.updateMemberships(
                                originalGroup.getTenantId(), originalGroup.getInternalId(), membersPairValidated.getRight(), membersPairValidated.getLeft())
                            .thenAccept(none -> entityOperationListener.postGroupMembershipUpdate(originalGroup.getTenantId(), originalGroup.getInternalId()))
                            .thenApply(none -> Optional.empty())
                    ), executor
                ).thenComposeAsync(updatedGroupOpt ->
                        auditGroupMemberModification(updatedGroupOpt.orElse(originalGroup), membersToAddOrUpdate, membersToDelete)
                                .thenApply(none -> updatedGroupOpt.orElse(originalGroup))
                        ,executor
                );
    }

    /**
     * Returns a pair whose left side is the internal ids to add and whose right side is the
     * internal ids to delete. Only members still lacking an internal id are looked up, in a single
     * batched call keyed by member id. The lookup fills internal id, group internal id and name
     * onto the GroupMember objects in both lists. With two empty lists, no lookup happens and both
     * sets come back empty.
     */
    private CompletableFuture<Pair<Set<Long>, Set<Long>>> validateAndGetMembersToUpdate(Group existingGroup, List<GroupMember> membersToAddOrUpdate, List<GroupMember> membersToDelete) {
        return CompletableFuture.supplyAsync(() -> Stream
                    .concat(membersToAddOrUpdate.stream(), membersToDelete.stream())
                    .filter(gm -> gm.getMemberInternalId() == null)
                    .map(GroupMember::getMemberId)
                    .collect(Collectors.toList()), executor)
                .thenComposeAsync(idsToFetch -> {
                    // resolve group member internal and group internal ids
                    if (!idsToFetch.isEmpty()) {
                        // The lookup is scoped by tenant, the group's directory and the group's
                        // internal id, and it is keyed by member id.
                        return groupDataService.getGroupMemberInternalIds(existingGroup.getTenantId(), existingGroup.getDirectoryInternalId(), existingGroup.getInternalId(), idsToFetch)
                                .thenAccept(membershipsMap -> {
                                    membersToAddOrUpdate.forEach(gm -> Optional.ofNullable(membershipsMap.get(gm.getMemberId())).ifPresent(memberInfoFetched ->
                                            gm.withMemberInternalId(memberInfoFetched.getMemberInternalId())
                                                    .withGroupInternalId(memberInfoFetched.getGroupInternalId())
                                                    .withMemberName(memberInfoFetched.getMemberName())));
                                    membersToDelete.forEach(gm -> Optional.ofNullable(membershipsMap.get(gm.getMemberId())).ifPresent(memberInfoFetched ->
                                            gm.withMemberInternalId(memberInfoFetched.getMemberInternalId())
                                                    .withGroupInternalId(memberInfoFetched.getGroupInternalId())
                                                    .withMemberName(memberInfoFetched.getMemberName())));
                                });
                    }
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }, executor)
                .thenApply(none -> {
                    // Validate that the internal ids of all members to add or update were resolved
                    final Optional<UUID> nonExistingMemberId = membersToAddOrUpdate.stream()
                            .filter(gm -> gm.getMemberInternalId() == null)
                            .map(GroupMember::getMemberId)
                            .findFirst();

                    // Only additions must resolve. For example, adding an unknown member id X
                    // fails the whole change with GroupMembershipException naming X. An unknown id
                    // in the delete list is dropped from the right set without error.
                    if (nonExistingMemberId.isPresent()) {
                        log.warn("Cannot modify group with memberId: {} not found", nonExistingMemberId.get());
                        throw GroupMembershipException.withUserIdNotFound(nonExistingMemberId.get().toString());
                    }

                    // Additions whose group internal id is already set after the lookup are left
                    // out of the add set. Deletions contribute only non-null internal ids, and
                    // collecting into sets removes duplicates.
                    return Pair.of(
                            membersToAddOrUpdate.stream()
                                .filter(gm -> gm.getGroupInternalId() == null)
                                .map(Membership::getMemberInternalId)
                                .collect(Collectors.toSet()),
                            membersToDelete.stream().map(Membership::getMemberInternalId)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toSet())
                    );
                });
    }

    /**
     * Updates the group memberships after comparing the provided members against the current members
     * @param membershipsToReplace members provided on the update call
     * @param currentMembers current members from the database
     * @param filledGroupToUpdate group to update, if present
     * @param existingGroup existing group from the database
     * @return the updated group, or the existing group if no group update was present
     */
    private CompletableFuture<Group> updateGroupWithFilteredMembers(
            List<GroupMember> membershipsToReplace,
            List<GroupMember> currentMembers,
            Optional<Group> filledGroupToUpdate,
            Group existingGroup
    ) {

        // Membership is compared by member id only, so a member present in both lists is left
        // untouched even if other fields differ.
        Set<UUID> currentMemberIds = currentMembers.stream()
                .map(GroupMember::getMemberId).collect(Collectors.toSet());
        Set<UUID> newMemberIds = membershipsToReplace.stream()
                .map(GroupMember::getMemberId).collect(Collectors.toSet());

        // For example, current members {A, B} and requested members {B, C} give membersToAdd {C}
        // and membersToDelete {A}. The GroupMember objects for C are taken from the request and
        // those for A from the current list.
        Sets.SetView<UUID> membersToAdd = Sets.difference(newMemberIds, currentMemberIds);
        Sets.SetView<UUID> membersToDelete = Sets.difference(currentMemberIds, newMemberIds);

        return updateGroupWithGroupMembers(
                filledGroupToUpdate,
                membershipsToReplace.stream().filter(gm ->
                        membersToAdd.contains(gm.getMemberId())).collect(Collectors.toList()),
                currentMembers.stream().filter(gm ->
                        membersToDelete.contains(gm.getMemberId())).collect(Collectors.toList()),
                existingGroup);
    }

    /**
     * Validates the updated group. Validate version consistency and allowed value checks. Version consistency check is
     * performed only if the provided version exists to provide backward compatible behavior (None version means
     * forceful update).
     */
    private Group validateGroupUpdate(Group fetchedGroup, final Group providedGroup) {
        // The stored group is checked by name as well, so a request cannot rename a group and so
        // escape the ALL_USERS check.
        throwIfAllUsersGroup(fetchedGroup);
        // A null version skips the check and forces the update. Otherwise the values must be
        // equal. For example, stored version 3 with provided version 2 throws
        // GroupVersionMismatchException, while 3 against 3 passes.
        if (providedGroup.getVersion() != null) {
            if (!Objects.equals(fetchedGroup.getVersion(), providedGroup.getVersion())) {
                log.warn("Cannot modify group with id {} when version mismatches: with saved version {} and update version {}",
                        fetchedGroup.getId(), fetchedGroup.getVersion(), providedGroup.getVersion());
                throw GroupVersionMismatchException.withVersion(providedGroup.getVersion());
            }
        }

        return fetchedGroup;
    }

    @Override
    public CompletableFuture<Optional<Group>> get(final String tenantId, final UUID groupId, boolean includeMembers) {
        log.debug("Fetching group by id: {}, will include member list when includeMembers is True. includeMembers is: {}", groupId, includeMembers);
        // Looks the group up by UUID; members are loaded only when requested and the group exists.
        return groupDataService.get(tenantId, groupId)
                .thenComposeAsync(groupOptional -> fillMembers(tenantId, groupOptional, includeMembers), executor);
    }

    @Override
    public CompletableFuture<Optional<Group>> get(final String tenantId, final String groupName, boolean includeMembers) {
        log.debug("Fetching group by name: {}, will include member list when includeMembers is True. includeMembers is: {}", groupName, includeMembers);
        // Looks the group up by name, with the same member loading as the id-based lookup.
        return groupDataService.get(tenantId, groupName)
                .thenComposeAsync(groupOptional -> fillMembers(tenantId, groupOptional, includeMembers), executor);
    }

    private CompletableFuture<Optional<Group>> fillMembers(final String tenantId, Optional<Group> groupOptional, boolean includeMembers) {
        // An absent group or includeMembers false returns the lookup result unchanged without
        // touching the store again.
        if (!groupOptional.isEmpty() && includeMembers) {
            final Group group = groupOptional.get();
            return groupDataService.getGroupMembers(tenantId, group.getInternalId())
                    .thenApply(group::withMembers).thenApply(Optional::of);
        }

        return CompletableFuture.completedFuture(groupOptional);
    }

    /**
     * Searches groups based on the provided filter and sorted by specified attribute
     * @param tenantId The tenant id for the search
     * @param filter The SCIM filter to apply to the search
     * @param sortBy The attribute to sort by
     * @param pagination The pagination information
     * @param includeMembers Whether to fill in the members of the found groups
     * @param attributeDefinitions The attribute definitions to use for the search
     * @return Groups that match the specified criteria
     */

    @Override
    public CompletableFuture<List<Group>> search(final String tenantId,
                                                 final Filter filter,
                                                 final Optional<SortBy> sortBy,
                                                 final Pagination pagination,
                                                 boolean includeMembers,
                                                 final List<AttributeDefinition> attributeDefinitions) {
        // The SCIM filter is turned into a select query and its parameters, and pagination is
        // applied by the data service. A ScimException surfaces as ScimFilterConversionException
        // from getHqlQuery.
        return getHqlQuery(tenantId, filter, sortBy, attributeDefinitions)
                .thenCompose(hqlQuery -> groupDataService.search(hqlQuery.getSelectQuery(), hqlQuery.getParameterValues(), tenantId, pagination))
                .thenCompose(groups -> {
                    if (includeMembers) {
                        // All members are fetched in one batched call for the whole page. A group
                        // missing from the returned map gets an empty member list rather than
                        // null.
                        return groupDataService.getGroupMembers(tenantId, groups.stream().map(Group::getInternalId).collect(Collectors.toSet()))
                                .thenApplyAsync(membershipMap -> groups.stream()
                                        .map(group -> group.withMembers(membershipMap.getOrDefault(group.getInternalId(), Collections.emptyList())))
                                        .collect(Collectors.toList()), executor);
                    }
                    return CompletableFuture.completedFuture(groups);
                });
    }

    @Override
    public CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryId(final String tenantId, final Integer directoryId) {
        // Unlike search, members are always loaded here, with one batched fetch for all groups of
        // the directory. Groups without entries get an empty list.
        return groupDataService.getAll(tenantId, directoryId)
                .thenComposeAsync(groups ->
                    groupDataService.getGroupMembers(tenantId, groups.stream().map(Group::getInternalId).collect(Collectors.toSet()))
                                .thenApplyAsync(membershipMap -> groups.stream()
                                        .map(group -> group.withMembers(membershipMap.getOrDefault(group.getInternalId(), Collections.emptyList())))
                                        .collect(Collectors.toList()), executor),
                        executor
                );
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId) {
        // Delegates directly to the data service, with no defaulting or validation.
        return groupDataService.countByTenantIdAndDirectoryInternalId(tenantId, directoryInternalId);
    }

    @Override
    public CompletableFuture<Integer> count(String tenantId, Filter filter, List<AttributeDefinition> attributeDefinitions) {
        // No sort is passed because only the count query of the built HqlQuery is used.
        return getHqlQuery(tenantId, filter, Optional.empty(), attributeDefinitions)
                .thenCompose(hqlQuery -> groupDataService.count(hqlQuery.getCountQuery(), hqlQuery.getParameterValues()));
    }

    @Override
    public CompletableFuture<Map<String, List<String>>> getMembersExternalIdByExternalId(final String tenantId, final List<String> externalIds, final List<String> batchUserExternalIds) {
        // Delegates directly; batching and the result map shape are defined by the data service.
        return groupDataService.getMembersExternalIdByExternalId(tenantId, externalIds, batchUserExternalIds);
    }

    @Override
    public CompletableFuture<Optional<Group>> getGroupByExternalId(String tenantId, String externalId) {
        // Delegates directly; unlike get, this lookup never loads members here.
        return groupDataService.getGroupByExternalId(tenantId, externalId);
    }

    @Override
    public CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId, Integer directoryId, List<String> externalIds) {
        // Delegates directly, with no member loading.
        return groupDataService.getAllByTenantIdAndDirectoryIdAndExternalIds(tenantId, directoryId, externalIds);
    }

    @Override
    public CompletableFuture<List<Group>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(
            Integer directoryInternalId,
            String tenantId,
            UUID directoryId,
            int pageSize,
            ProvisioningStatus provisioningStatus) {
        // Only the first page is requested, sized by pageSize. Spring's PageRequest.of throws
        // IllegalArgumentException when pageSize is below 1.
        return groupDataService.getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(
                directoryInternalId,
                tenantId,
                directoryId,
                PageRequest.of(0, pageSize),
                provisioningStatus);
    }

    @Override
    public CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer directoryId) {
        // Delegates directly to the data service.
        return groupDataService.getDomainsByTenantIdAndDirectoryId(tenantId, directoryId);
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
                                                                                              Integer directoryInternalId,
                                                                                              ProvisioningStatus provisioningStatus) {
        // Delegates directly to the data service.
        return groupDataService.countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(
                tenantId,
                directoryInternalId,
                provisioningStatus);
    }

    @Override
    public CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId,
                                                                                       List<String> domains,
                                                                                       ProvisioningStatus provisioningStatus,
                                                                                       Map<String, String> externalIdToGroupName,
                                                                                       Integer directoryInternalId) {
        // Delegates directly to the data service, with no auditing or listener calls for the
        // affected groups.
        return groupDataService.bulkUpdateGroupsWithExternalIdAndProvisioningStatus(tenantId,
                domains,
                provisioningStatus,
                externalIdToGroupName,
                directoryInternalId);
    }

    @Override
    public CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId,
                                                                      Integer directoryInternalId,
                                                                      ProvisioningStatus provisioningStatus,
                                                                      List<String> externalIds) {
        // Delegates directly to the data service, with no auditing or listener calls.
        return groupDataService.updateGroupsWithProvisioningStatus(tenantId,
                directoryInternalId,
                provisioningStatus, externalIds);
    }

    @Override
    public CompletableFuture<Void> deleteAllWithProvisioningStatusMigrating(String tenantId, Integer directoryInternalId) {
        // Removes groups with the migrating provisioning status batch by batch, with no audit or
        // listener calls.
        return deleteGroupsPaginated(tenantId, directoryInternalId);
    }

    private CompletableFuture<Void> deleteGroupsPaginated(String tenantId, Integer directoryInternalId) {
        // Fetches groups 1000 at a time and deletes each batch before asking again for the first
        // page: the deleted groups are gone from it. An empty or null page ends the chain.
        return groupDataService.getAllWithProvisioningStatusMigrating(
                        tenantId,
                        directoryInternalId,
                        0,
                        1000)
                .thenCompose(groups -> {
                    log.info("Fetch all groups with tenant id {} and directoryInternalId {} that have status MIGRATING", tenantId, directoryInternalId);
                    if (CollectionUtils.isEmpty(groups)) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    // A failure deleting any page fails the returned future and stops the chain,
                    // so later pages remain in place.
                    return groupDataService.deleteGroupsPage(tenantId,
                            groups,
                            true,
                            true)
                    .thenCompose(aVoid -> deleteGroupsPaginated(tenantId, directoryInternalId));
                });
    }

    private CompletableFuture<HqlQuery> getHqlQuery(String tenantId, Filter filter, Optional<SortBy> sortBy, List<AttributeDefinition> attributeDefinitions) {
        // Query building runs on the executor, so a conversion failure completes the future
        // exceptionally instead of throwing to the caller.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return groupQueryBuilderService.convertScimFilterToHqlQuery(tenantId, filter, sortBy, attributeDefinitions);
            } catch (ScimException e) {
                // The original ScimException detail is not carried into the thrown exception.
                throw new ScimFilterConversionException().withFailConversion();
            }
        }, executor);
    }

    /**
     * Always throws, so the generic return type only lets it serve as an exceptionally handler for
     * any future type. The result of ExceptionUtils.cleanseTop is matched against the two
     * uniqueness exceptions from the data store.
     */
    private <U> U handleUniquenessException(Group group, Throwable failure) {
        final Throwable cleansedException = ExceptionUtils.cleanseTop(failure);
        if (cleansedException instanceof GroupNameAndDomainUniquenessException) {
            // A name-and-domain clash reports the group's name and domain, and an external id
            // clash reports its external id.
            throw new GroupAlreadyExistsException().withName(group.getName(), group.getDomain());
        } else if  (cleansedException instanceof GroupExternalIdUniquenessException) {
            throw new GroupAlreadyExistsException().withExternalId(group.getExternalId());
        } else {
            // Any other failure is rethrown wrapped in CompletionException, so it still fails the
            // caller's future instead of being swallowed.
            throw new CompletionException(cleansedException);
        }
    }
}
