/*
 * Creates, reads, updates, deletes, searches and counts tenant users. Storage is delegated to
 * UserDataService, and every operation returns a CompletableFuture whose stages mostly hop onto
 * the injected executor. A create resolves the directory and domain, drops read-only attributes,
 * and validates attributes against the tenant's aliases. It then assigns an id and builds the
 * account identifier, saves the user with its ALL_USERS membership, audits, and notifies the
 * EntityOperationListener. An update loads the stored user (checking its version unless one is
 * supplied), merges the incoming user into it under sync-client and JIT rules, persists, audits,
 * notifies, and reloads memberships. Uniqueness failures from the data layer come back to callers
 * as UserAlreadyExistsException.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.types.Group;
import com.vmware.vidm.accesscontrol.TenantConfigurationService;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.datastore.exception.UserExternalIdUniquenessException;
import com.vmware.vidm.usergroup.datastore.exception.UserNameAndDomainUniquenessException;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryEntityModificationNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserValidationException;
import com.vmware.vidm.usergroup.model.exceptions.user.UserVersionMismatchException;
import com.vmware.vidm.usergroup.scim2.HqlQuery;
import com.vmware.vidm.usergroup.scim2.SortBy;
import com.vmware.vidm.usergroup.scim2.UserQueryBuilderService;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;
import com.vmware.vidm.usergroup.util.EntityConversionUtil;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@TraceSubsegment
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * Maps SCIM attribute names to readers for values kept as User fields rather than in the
     * attribute list. validateRequiredUserAttributes looks names up after toLowerCase(), so every
     * key must be stored lower-cased. The map is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, Function<User, String>> USER_SPECIAL_ATTRIBUTE_READERS = new HashMap<>();

    /**
     * Passing this empty resolution makes resolveDomainAndDirectory ask
     * DirectoryDomainResolverService to resolve the directory and domain.
     */
    private static final Optional<DirectoryDomainResolverService.Resolution> NO_DIRECTORY_DOMAIN_RESOLUTION =
            Optional.empty();

    private static final boolean DO_NOT_INCLUDE_MEMBERSHIPS = false;

    /**
     * Named values for the isJitFlow and reuseIdFromUser flags, so call sites read as intent
     * rather than bare true/false.
     */
    private static final boolean IS_JIT_FLOW = true;
    private static final boolean REUSE_ID_FROM_USER = true;

    private static final boolean IS_NOT_JIT_FLOW = false;

    private static final Optional<String> NO_CLIENT_ID = Optional.empty();

    /**
     * Passed as reuseIdFromUser = false, so resolveUserId ignores any id already on the user and
     * derives a new one.
     */
    private static final boolean DO_NOT_USE_ID_PROVIDED_IN_USER = false;

    /**
     * When required-attribute enforcement is relaxed (JIT flow into a WS1 support domain), only
     * aliases whose SCIM name is in this set are still checked. The set membership test is exact
     * and case-sensitive.
     */
    private static final Set<String> WS1_SUPPORT_REQUIRED_ATTRIBUTES = Set.of(
            "urn:ietf:params:scim:schemas:core:2.0:User:name.givenName",
            "urn:ietf:params:scim:schemas:core:2.0:User:name.familyName",
            "urn:ietf:params:scim:schemas:core:2.0:User:emails",
            "urn:ietf:params:scim:schemas:core:2.0:User:externalId"
    );

    private final UserDataService userDataService;

    private final AttributeDefinitionAliasService attributeDefinitionAliasService;

    private final DirectoryDomainResolverService directoryDomainResolverService;

    /**
     * Most chain stages run here through the *Async variants, so callers' threads are not used for
     * the business steps.
     */
    private final ContextPassingExecutor executor;

    private final UserQueryBuilderService userQueryBuilderService;

    private final GroupService groupService;

    private final EntityOperationListener entityOperationListener;

    private final AuditService auditService;

    private final TenantConfigurationService tenantConfigurationService;

    static {
        // Keys are lower-cased here to match the lower-cased lookup in
        // validateRequiredUserAttributes.
        USER_SPECIAL_ATTRIBUTE_READERS.put("urn:ietf:params:scim:schemas:core:2.0:User:userName".toLowerCase(),
                User::getUsername);
        USER_SPECIAL_ATTRIBUTE_READERS.put("urn:ietf:params:scim:schemas:core:2.0:User:externalId".toLowerCase(),
                User::getExternalId);
        USER_SPECIAL_ATTRIBUTE_READERS.put("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain".toLowerCase(),
                User::getDomain);
        // Unlike the other keys, this one has no schema URN prefix, so only an alias whose SCIM
        // name lower-cases to exactly "displayname" uses this reader.
        USER_SPECIAL_ATTRIBUTE_READERS.put("displayName".toLowerCase(), User::getDisplayName);
    }

    /**
     * Only stores the collaborators. The executor is the bean qualified as
     * businessOperationsExecutorUgs.
     */
    public UserServiceImpl(
            UserDataService userDataService,
            AttributeDefinitionAliasService attributeDefinitionAliasService,
            UserQueryBuilderService userQueryBuilderService,
            DirectoryDomainResolverService directoryDomainResolverService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
            GroupService groupService,
            EntityOperationListener entityOperationListener,
            AuditService auditService,
            TenantConfigurationService tenantConfigurationService) {

        this.userDataService = userDataService;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.userQueryBuilderService = userQueryBuilderService;
        this.directoryDomainResolverService = directoryDomainResolverService;
        this.executor = executor;
        this.groupService = groupService;
        this.entityOperationListener = entityOperationListener;
        this.auditService = auditService;
        this.tenantConfigurationService = tenantConfigurationService;
    }

    /**
     * A missing user fails the future with UserNotFoundException before any membership lookup.
     * Memberships are loaded on the executor only when includeMemberships is true.
     */
    @Override
    public CompletableFuture<User> get(String tenantId, UUID userId, boolean includeMemberships) {
        log.debug("Fetching user by id: {}, includeMemberships? {}", userId, includeMemberships);
        return userDataService.get(tenantId, userId)
                .thenApply(optionalUser -> optionalUser.orElseThrow(() -> UserNotFoundException.withUserId(userId)))
                .thenComposeAsync(
                        user -> includeMemberships ?
                                withMemberships(user) : CompletableFuture.completedFuture(user),
                        executor);
    }

    /**
     * Non-JIT create. The resolution is looked up from the user and client id, and any id on the
     * user is replaced: by the id previously known for its externalId, or by a random UUID.
     */
    @Override
    public CompletableFuture<User> save(@Valid User user, Optional<String> clientId) {
        return saveInternal(
                user,
                clientId,
                NO_DIRECTORY_DOMAIN_RESOLUTION,
                IS_NOT_JIT_FLOW,
                DO_NOT_USE_ID_PROVIDED_IN_USER
        );
    }

    /**
     * Migration create. It skips processDefaultsAndValidations, so there is no sync-client check
     * and no attribute validation, and it keeps an id already present on the user. The user joins
     * the given SCIM groups, or ALL_USERS when none are given.
     */
    @Override
    public CompletableFuture<User> saveWithGroups(User user, List<Group> scimGroups) {
        log.info("Creating a new user for migration {}.", user.getUsername());

        return processDefaultsForMigration(user)
                .thenComposeAsync(none -> resolveUserId(user, REUSE_ID_FROM_USER), executor)
                .thenComposeAsync( none -> getUserGroups(user, scimGroups), executor)
                .thenComposeAsync(userGroups -> {
                    // Saves with the internal ids of the resolved groups, audits a CREATE with no
                    // prior state, then attaches membership records built from the same group
                    // list.
                    return userDataService.save(user, userGroups.stream()
                                .map(com.vmware.vidm.usergroup.model.business.Group::getInternalId)
                                .collect(Collectors.toSet()))
                            .thenComposeAsync(savedUser -> auditUserModification(savedUser, Optional.empty(),
                                            Audit.Type.CREATE), executor)
                            .thenApply(createdUser -> setUserMemberships(createdUser, userGroups));
                }, executor)
                .exceptionally(ex -> handleUniquenessException(user, ex))
                .thenApplyAsync(entityOperationListener::postUserCreate, executor)
        ;
    }


    /**
     * The user is loaded without memberships first, so an unknown id fails with
     * UserNotFoundException before the listener or the data layer is touched. The steps run in
     * strict order: preUserDelete, delete, DELETE audit, postUserDelete. The final stage maps the
     * result to null for the Void future.
     */
    @Override
    public CompletableFuture<Void> delete(String tenantId, UUID userId) {
        log.info("Deleting user with id: {}", userId);

        return get(tenantId, userId, DO_NOT_INCLUDE_MEMBERSHIPS)
                .thenComposeAsync(entityOperationListener::preUserDelete, executor)
                .thenComposeAsync(user -> userDataService.delete(user, false)
                        .thenApply(deleteResult -> user), executor)
                .thenComposeAsync(user -> auditUserModification(user, Optional.empty(), Audit.Type.DELETE), executor)
                .thenApplyAsync(entityOperationListener::postUserDelete, executor)
                .thenApply(ignore -> null);
    }

    /**
     * Non-JIT update with no pre-fetched user, so updateInternal loads the stored user and applies
     * the version check.
     */
    @Override
    public CompletableFuture<User> update(@Valid User user, Optional<String> clientId) {
        return updateInternal(user,
                clientId,
                Optional.empty(),
                NO_DIRECTORY_DOMAIN_RESOLUTION,
                IS_NOT_JIT_FLOW);
    }

    /**
     * The resolution is supplied by the caller, so the resolver is not consulted. An existing user
     * goes down the update path without a reload, and therefore without a version check. Otherwise
     * the user is created, keeping an id it already carries.
     */
    @Override
    public CompletableFuture<User> saveOrUpdateJitUser(@Valid User user, Optional<User> existingUserOpt,
                                                       DirectoryDomainResolverService.Resolution resolution) {
        if (existingUserOpt.isPresent()) {
            return updateInternal(
                    user,
                    NO_CLIENT_ID,
                    existingUserOpt,
                    Optional.of(resolution),
                    IS_JIT_FLOW
            );
        }

        return saveInternal(
                user,
                NO_CLIENT_ID,
                Optional.of(resolution),
                IS_JIT_FLOW,
                REUSE_ID_FROM_USER
        );
    }

    /**
     * fetchedUser is used as the stored state, so there is no reload and no version check.
     * patchedUser must be a different object from fetchedUser, or processDefaultsAndValidations
     * fails the future with IllegalArgumentException.
     */
    @Override
    public CompletableFuture<User> patchUser(User patchedUser, Optional<String> clientId, User fetchedUser) {
        log.info("Updating User with id: {} with patch call.", patchedUser.getId());
        return updateInternal(
                patchedUser,
                clientId,
                Optional.of(fetchedUser),
                NO_DIRECTORY_DOMAIN_RESOLUTION,
                IS_NOT_JIT_FLOW
        );
    }

    @Override
    public CompletableFuture<List<User>> getAllByTenantIdAndDirectoryId(String tenantId, Integer directoryId) {
        return userDataService.getAllByTenantIdAndDirectoryId(tenantId, directoryId);
    }

    @Override
    public CompletableFuture<List<User>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId,
                                                                                      Integer directoryInternalId, List<String> externalIds) {
        return userDataService.getAllByTenantIdAndDirectoryIdAndExternalIds(tenantId, directoryInternalId, externalIds);
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId) {
        return userDataService.countByTenantIdAndDirectoryInternalId(tenantId, directoryInternalId);
    }

    @Override
    public CompletableFuture<Optional<User>> getByExternalId(String tenantId, String externalId) {
        log.debug("Fetching user by external id: {}", externalId);
        return userDataService.getByExternalId(tenantId, externalId);
    }

    /**
     * Only the first page (index 0) of size pageSize is requested. PageRequest.of throws
     * IllegalArgumentException when pageSize is below 1.
     */
    @Override
    public CompletableFuture<List<User>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(
            Integer directoryInternalId, String tenantId, UUID directoryId, int pageSize,
            ProvisioningStatus provisioningStatus
    ) {
        return userDataService.getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(
                directoryInternalId,
                tenantId,
                directoryId,
                PageRequest.of(0, pageSize),
                provisioningStatus);
    }

    // Private methods

    private CompletableFuture<User> saveInternal(
            @Valid User user,
            Optional<String> clientId,
            Optional<DirectoryDomainResolverService.Resolution> resolution,
            boolean isJitFlow,
            boolean reuseIdFromUser
    ) {
        // Create pipeline: defaults and validations, id resolution, account identifier, ALL_USERS
        // lookup, then save. The save uses that group's internal id, or no groups when the group
        // does not exist. It is followed by a CREATE audit and the membership attached in memory.
        // Uniqueness translation and postUserCreate close the chain.
        log.info("Creating a new user {}.", user.getUsername());

        // With no existing user this is the create branch. A non-JIT create into a directory
        // without a sync-client configuration fails here with
        // DirectoryEntityModificationNotAllowedException.
        return processDefaultsAndValidations(
                        user,
                        Optional.empty(),
                        clientId,
                        resolution,
                        isJitFlow
                )
                .thenComposeAsync(none -> resolveUserId(user, reuseIdFromUser), executor)
                .thenComposeAsync(this::populateUserAcct, executor)
                .thenComposeAsync(this::getAllUsersGroup, executor)
                .thenComposeAsync(allUsersGroup ->
                        userDataService.save(user, allUsersGroup
                                        .map(group -> Collections.singleton(group.getInternalId()))
                                        .orElse(Collections.emptySet()))
                                .thenComposeAsync(savedUser -> auditUserModification(savedUser, Optional.empty(),
                                        Audit.Type.CREATE), executor)
                                .thenApply(createdUser -> setAllUsersMembership(createdUser, allUsersGroup)),
                        executor)
                .exceptionally(ex -> handleUniquenessException(user, ex))
                .thenApplyAsync(entityOperationListener::postUserCreate, executor);
    }

    /**
     * Waits for the audit to finish and then yields the same user, so the surrounding chains keep
     * flowing the user. A failed audit fails the whole operation.
     */
    private CompletableFuture<User> auditUserModification(User user, Optional<User> oldUser, Audit.Type auditType) {
        return auditService.auditUserModification(user, oldUser, auditType)
                .thenApply(none -> user);
    }

    /**
     * Builds the single membership record from the group's fields instead of reloading memberships
     * from storage. Without the group, the user is returned as is.
     */
    private User setAllUsersMembership(User createdUser,
            Optional<com.vmware.vidm.usergroup.model.business.Group> allUsersGroup) {
        return allUsersGroup.map( group ->
            createdUser.withMemberships(
                Collections.singletonList(new GroupMembership(createdUser.getInternalId(),
                    group.getName(), group.getId(), group.getInternalId()))
            )
        ).orElse(createdUser);
    }

    /**
     * A null or empty group list leaves the user untouched. Otherwise there is one membership
     * record per group, in list order.
     */
    private User setUserMemberships(User createdUser,
                                             List<com.vmware.vidm.usergroup.model.business.Group> userGroups) {
        if (CollectionUtils.isNotEmpty(userGroups)) {
            List<GroupMembership> groupMemberships = new ArrayList<>();
            for (com.vmware.vidm.usergroup.model.business.Group group :
                    userGroups) {
                GroupMembership groupMembership = new GroupMembership(createdUser.getInternalId(),
                        group.getName(), group.getId(), group.getInternalId());
                groupMemberships.add(groupMembership);
            }
            createdUser.withMemberships(groupMemberships);
        }
        return createdUser;
    }

    /**
     * Looks the group up by the fixed name "ALL_USERS". The user only supplies the tenant id.
     */
    private CompletableFuture<Optional<com.vmware.vidm.usergroup.model.business.Group>> getAllUsersGroup(User user) {
        return groupService.get(user.getTenantId(), "ALL_USERS", DO_NOT_INCLUDE_MEMBERSHIPS);
    }

    /**
     * When SCIM groups are given, each is fetched by UUID one at a time, blocking the executor
     * thread. A value that is not a UUID makes UUID.fromString throw, and that fails the whole
     * call. A group that is not found, or whose fetch fails, is left out. When no SCIM
     * groups are given, the user is placed only in ALL_USERS, if that group exists.
     */
    private CompletableFuture<List<com.vmware.vidm.usergroup.model.business.Group>> getUserGroups(
            User user, List<Group> scimGroups ) {

        if (CollectionUtils.isNotEmpty(scimGroups)) {
            final List<com.vmware.vidm.usergroup.model.business.Group> finalGroups = scimGroups.stream()
                    .map(scimGroup -> {
                        com.vmware.vidm.usergroup.model.business.Group group = null;
                        Optional<com.vmware.vidm.usergroup.model.business.Group> groupOptional = Optional.empty();
                        try {
                            groupOptional = groupService.get(user.getTenantId(), UUID.fromString(scimGroup.getValue()),
                                    true).get();
                        } catch (InterruptedException e) {
                            log.error("Error while waiting to complete group get execution", e);
                            // Re-sets the interrupt flag that get() cleared, so code further up
                            // can still notice the interruption. groupOptional stays empty and the
                            // group is skipped.
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException e) {
                            log.error("Error while waiting to complete group get execution", e);
                        }

                        if (groupOptional.isPresent()) {
                            group = groupOptional.get();
                        }
                        return group;
                    })
                    .filter(Objects::nonNull)
                    .toList();

            return CompletableFuture.completedFuture(finalGroups);
        } else {
            return groupService.get(user.getTenantId(), "ALL_USERS", DO_NOT_INCLUDE_MEMBERSHIPS).thenApplyAsync(
                    allUsersGroupOptional -> {
                        if (allUsersGroupOptional.isPresent()) {
                            return List.of(allUsersGroupOptional.get());
                        } else {
                            return Collections.emptyList();
                        }
                    }, executor);
        }
    }

    /**
     * Loads the tenant's aliases, then runs both checks into one UserValidationException. All
     * problems are reported together instead of stopping at the first. The exception is thrown
     * inside the async stage, so the returned future completes exceptionally.
     */
    private CompletableFuture<User> validateUserAttributes(User user, boolean skipRequiredAttributesEnforcement) {
        return attributeDefinitionAliasService.getUserAttributeAliases(user.getTenantId())
                .thenAcceptAsync(attributeAliases -> {
                    UserValidationException exception = new UserValidationException();

                    validateAttributeDefinitions(user, exception);
                    validateRequiredUserAttributes(user, attributeAliases, skipRequiredAttributesEnforcement,
                            exception);

                    // The exception is thrown only if at least one check added an entry to it.
                    if (!exception.getFormattables().isEmpty()) {
                        throw exception;
                    }
                }, executor)
                .thenApply(none -> user);
    }

    /**
     * A null attribute list is treated as empty. An attribute with no definition is reported as
     * unknown. A single-valued attribute fails only when it has more than one value; null, zero or
     * one values pass.
     */
    private void validateAttributeDefinitions(User user, UserValidationException exception) {
        for (UserAttribute userAttribute : Optional.ofNullable(user.getAttributes()).orElse(Collections.emptyList())) {
            if (userAttribute.getUserAttributeDefinition() == null) {
                log.warn("Failed validating unknown user attribute");
                exception.withUnknownAttribute();
            } else if (!userAttribute.getUserAttributeDefinition().isMultiValued()
                    && Optional.ofNullable(userAttribute.getValues()).filter(values -> values.size() > 1).isPresent()) {
                log.warn("Failed validating user attribute: {}, cannot assign multiple values to single-valued " +
                        "attributes", userAttribute.getUserAttributeDefinition());
                exception.withSingleValueRestrictionViolation(
                        userAttribute.getUserAttributeDefinition().getScimAttributeName());
            }
        }
    }

    private void validateRequiredUserAttributes(
            User user,
            List<AttributeAlias> attributeAliases,
            boolean skipRequiredAttributesEnforcement,
            UserValidationException exception) {
        // Keyed by the exact, case-sensitive SCIM name. Attributes without a definition are
        // skipped. Two attributes with the same definition name make Collectors.toMap throw
        // IllegalStateException, which fails the validation with that exception rather than a
        // UserValidationException.
        Map<String, UserAttribute> userAttributeMapByScimName =
                Optional.ofNullable(user.getAttributes()).orElse(Collections.emptyList()).stream()
                        .filter(attr -> attr.getUserAttributeDefinition() != null)
                        .collect(Collectors.toMap(
                                attr -> attr.getUserAttributeDefinition().getScimAttributeName(),
                                Function.identity()));

        // Only required aliases are checked. When enforcement is skipped, these are further
        // narrowed to the WS1_SUPPORT_REQUIRED_ATTRIBUTES names.
        for (AttributeAlias requiredAlias : attributeAliases.stream()
                .filter(attributeAlias ->
                        (!skipRequiredAttributesEnforcement || WS1_SUPPORT_REQUIRED_ATTRIBUTES.contains(
                                attributeAlias.getAttributeDefinition().getScimAttributeName()))
                                && attributeAlias.isRequired())
                .toList()) {

            // The name is used twice: lower-cased for the special readers, and exact for the
            // attribute map.
            String scimAttrName = requiredAlias.getAttributeDefinition().getScimAttributeName();
            // A name with a special reader uses that reader's result, with null as empty and no
            // fallback to the attribute list. Otherwise the attribute's values are scanned: with a
            // non-blank type filter, the first value whose type matches ignoring case; else values
            // sort primary-first, then by type with a missing type as "". Example: [home (no
            // primary), work (primary)] gives work without a filter and home with filter "HOME". A
            // filter with no match yields empty. The chosen value's sub-attribute is then read.
            Optional<String> matchingAttValue = Optional.ofNullable(
                            USER_SPECIAL_ATTRIBUTE_READERS.get(scimAttrName.toLowerCase()))
                    .map(userAttReaderFunction -> Optional.ofNullable(userAttReaderFunction.apply(user)))
                    .orElseGet(() -> Optional.ofNullable(userAttributeMapByScimName.get(scimAttrName))
                            .map(userAttribute ->
                                    Optional.ofNullable(userAttribute.getValues()).orElse(Collections.emptyList()))
                            .map(attrValues ->
                                    requiredAlias.getScimTypeFilterValue().filter(StringUtils::isNotBlank)
                                            .map(typeFilterValue ->
                                                    attrValues.stream()
                                                            .filter(attVal -> attVal.getType().map(
                                                                            typeFilterValue::equalsIgnoreCase)
                                                                    .orElse(false))
                                                            .findFirst())
                                            .orElseGet(() ->
                                                    attrValues.stream()
                                                            .sorted(Comparator.comparing(
                                                                            (com.vmware.vidm.usergroup.model.business
                                                                                    .AttributeValue
                                                                                    attVal) ->
                                                                            attVal.getPrimary().orElse(false),
                                                                    Comparator.reverseOrder())
                                                                    .thenComparing(
                                                                            (com.vmware.vidm.usergroup.model.business
                                                                                    .AttributeValue
                                                                                    attVal) ->
                                                                            attVal.getType().orElse("")))
                                                            .findFirst()))
                            .map(attValue ->
                                    extractSubAttribute(requiredAlias.getScimSubAttributeName(), attValue))
                            .flatMap(Function.identity()));

            // A blank value counts as missing, the same as an absent one. The error carries the
            // alias name, while the log shows the sub-attribute name.
            if (!matchingAttValue.filter(StringUtils::isNotBlank).isPresent()) {
                log.warn("Failed validating user attribute: missing required user attributes: {}",
                        requiredAlias.getScimSubAttributeName());
                exception.withRequiredAttributeMissing(requiredAlias.getName());
            }
        }
    }

    /**
     * With no sub-attribute name, the "value" sub-attribute is read. A null sub-attribute value
     * becomes empty.
     */
    private Optional<String> extractSubAttribute(Optional<String> subAttrName, Optional<AttributeValue> attValueOpt) {
        return attValueOpt.map(attrVal ->
                        Optional.ofNullable(attrVal.getSubAttributeValue(subAttrName.orElse("value")))).
                flatMap(Function.identity());
    }

    /**
     * Example: with reuseIdFromUser true, an id already on the user is kept. Otherwise a blank
     * externalId gets a random UUID. A non-blank externalId gets the id previously known for that
     * tenant and externalId, or a random UUID when none is recorded. With reuse false, an id
     * already on the user is overwritten.
     */
    private CompletableFuture<User> resolveUserId(User user, boolean reuseIdFromUser) {
        // early return if id is provided with user
        if (user.getId() != null && reuseIdFromUser) {
            return CompletableFuture.completedFuture(user);
        }

        // early return if external id is not provided with user
        if (StringUtils.isBlank(user.getExternalId())) {
            return CompletableFuture.completedFuture(UUID.randomUUID())
                    .thenApply(user::withId);
        }

        return userDataService.findPreviouslyKnownId(user.getTenantId(), user.getExternalId())
                .thenApply(previouslyKnownIdOptional -> previouslyKnownIdOptional.orElseGet(UUID::randomUUID))
                .thenApply(user::withId);
    }

    /**
     * The computation is synchronous; it is wrapped in a completed future only so it can sit in a
     * thenCompose chain.
     */
    private CompletableFuture<User> populateUserAcct(final User user) {
        return CompletableFuture.completedFuture(user.withAcct(Utils.buildAccountIdentifier(user.getUsername(),
                user.getDomain())));
    }

    /**
     * A supplied existing user is used as it is, with no version check. Otherwise the stored user
     * is loaded and its version compared on the executor. An absent user fails with
     * UserNotFoundException before performUpdate runs.
     */
    private CompletableFuture<User> updateInternal(
            @Valid User user,
            Optional<String> clientId,
            Optional<User> existingUserOpt,
            Optional<DirectoryDomainResolverService.Resolution> resolutionOpt,
            boolean isJitFlow) {
        log.info("Updating User with id: {}", user.getId());
        CompletableFuture<Optional<User>> fetchedUserCompletableFuture;
        if (existingUserOpt.isPresent()) {
            fetchedUserCompletableFuture = CompletableFuture.completedFuture(existingUserOpt);
        } else {
            fetchedUserCompletableFuture = userDataService.get(user.getTenantId(), user.getId())
                    .thenApplyAsync(fetchedUserOpt -> fetchedUserOpt.map(fetchedUser -> validateVersion(fetchedUser,
                            user)), executor);
        }
        return fetchedUserCompletableFuture
                .thenApply(fetchedUserOptional -> fetchedUserOptional
                        .orElseThrow(() -> UserNotFoundException
                                .withUserId(user.getId())))
                .thenComposeAsync(fetchedUser -> performUpdate(user,
                        clientId,
                        fetchedUser,
                        resolutionOpt,
                        isJitFlow), executor);
    }

    /**
     * copiedUser is taken before any merge and is what hasUserChanged and the UPDATE audit treat
     * as the prior state. isActiveUserDisabled is true only when the stored user is active and the
     * incoming one is not; a missing active attribute counts as inactive. Example: stored true,
     * incoming false gives true; stored false, incoming false gives false.
     */
    private CompletableFuture<User> performUpdate(User userToUpdate, Optional<String> clientId,
                                                  User fetchedUser,
                                                  Optional<DirectoryDomainResolverService.Resolution> resolutionOpt,
                                                  boolean isJitFlow) {
        User copiedUser = fetchedUser.copy();
        boolean isActiveUserDisabled = isUserActive(fetchedUser) && !isUserActive(userToUpdate);
        return processDefaultsAndValidations(
                userToUpdate,
                Optional.of(fetchedUser),
                clientId,
                resolutionOpt,
                isJitFlow
        )
                .thenComposeAsync(updatedUser -> {
                    // check if user has any updates after reviewing, only for jit flow
                    if (isJitFlow && !EntityConversionUtil.hasUserChanged(copiedUser, updatedUser)) {
                        log.info("There is no change to the data of user being updated with user id: {} and user " +
                                        "name: {}", copiedUser.getId(),
                                copiedUser.getUsername());
                        return CompletableFuture.completedFuture(updatedUser);
                    } else {
                        return performUpdate(copiedUser, fetchedUser, updatedUser, isActiveUserDisabled);
                    }
                }, executor)
                .thenComposeAsync(this::withMemberships, executor)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * preUserDeactivate runs only for an active-to-inactive transition, before the write.
     * Uniqueness errors are reported with fetchedUser's username, domain and externalId.
     * handleUniquenessException always throws, so on any failure the audit and postUserUpdate are
     * skipped.
     */
    private CompletableFuture<User> performUpdate(User copiedFetchedUser, User fetchedUser, User updatedUser,
                                                  boolean isActiveUserDisabled) {
        return CompletableFuture.supplyAsync(() -> updatedUser, executor)
                .thenComposeAsync(u -> {
                    if (isActiveUserDisabled) {
                        return entityOperationListener.preUserDeactivate(updatedUser);
                    }
                    return CompletableFuture.completedFuture(updatedUser);
                }, executor)
                .thenCompose(userDataService::update)
                .exceptionally(ex -> handleUniquenessException(fetchedUser, ex))
                .thenComposeAsync(u -> auditUserModification(u, Optional.of(copiedFetchedUser), Audit.Type.UPDATE)
                        , executor)
                .thenApplyAsync(entityOperationListener::postUserUpdate, executor);
    }

    private CompletableFuture<User> processDefaultsAndValidations(
            User userToCreateOrUpdate,
            Optional<User> existingUserEntity,
            Optional<String> clientIdOpt,
            Optional<DirectoryDomainResolverService.Resolution> resolutionOpt,
            boolean isJitFlow) {

        // The check uses object identity, not equals. Passing the stored user itself as the
        // incoming user fails the future with IllegalArgumentException before resolution starts.
        return CompletableFuture.runAsync(
                () -> existingUserEntity
                        .filter(existingUser -> existingUser == userToCreateOrUpdate)
                        .ifPresent(e -> {
                            throw new IllegalArgumentException("Existing user can not be same object as user being " +
                                    "updated");
                        }),
                executor
        )
                .thenComposeAsync(
                        none -> resolveDomainAndDirectory(
                                resolutionOpt,
                                userToCreateOrUpdate,
                                existingUserEntity,
                                clientIdOpt
                        ), executor)
                .thenApplyAsync(
                        resolution -> {

                            log.debug(
                                    "Resolved directory: {}, domain: {}, domainDefaulted: {} for user with name {} and" +
                                            " " + "id {}",
                                    resolution.getDirectory().getName(),
                                    resolution.getDomain(),
                                    resolution.isDomainDefaulted(),
                                    userToCreateOrUpdate.getUsername(),
                                    userToCreateOrUpdate.getId());

                            // A non-JIT create or update without a sync-client configuration (or a
                            // JIT flow into a non-JIT directory) takes this branch. A create is
                            // refused. An update continues, but the merge below takes only the
                            // active attribute from the incoming user.
                            if (!isSyncClientAvailableOrJitFlow(isJitFlow, resolution)) {
                                if (!existingUserEntity.isPresent()) {
                                    log.warn("Disallowing create of user with name: {} by client {} since it is not " +
                                            "sync client", userToCreateOrUpdate.getUsername(), clientIdOpt);
                                    throw new DirectoryEntityModificationNotAllowedException(false);
                                } else {
                                    log.info("Update of user with name {} by non-sync client, only updating active " +
                                            "flag", userToCreateOrUpdate.getUsername());
                                }
                            }

                            // The resolved domain, directory internal id and domain-defaulted flag
                            // are applied to the incoming user before attribute filtering and
                            // merging.
                            User userWithDomainResolved = userToCreateOrUpdate
                                    .withDomain(resolution.getDomain())
                                    .withDirectoryInternalId(resolution.getDirectory().getInternalId())
                                    .withDomainDefaulted(resolution.isDomainDefaulted());

                            // In JIT flows no attribute is read-only, so this keeps every incoming
                            // attribute then.
                            replaceReadOnlyAttributes(userWithDomainResolved, existingUserEntity, isJitFlow);

                            // A create returns the resolved incoming user. An update with a sync
                            // client, or a JIT flow into a JIT directory, fills the stored user
                            // from the incoming one. Any other update keeps the stored user and
                            // changes only its active attribute, and only when the incoming user
                            // has one.
                            return existingUserEntity
                                    .map(existingUser -> isSyncClientAvailableOrJitFlow(isJitFlow, resolution) ?
                                            existingUser.fill(userWithDomainResolved) :
                                            getActiveAttribute(userWithDomainResolved)
                                                    .map(updatedActiveAttr -> replaceActiveAttr(
                                                            existingUser, updatedActiveAttr))
                                                    .orElse(existingUser))
                                    .orElse(userWithDomainResolved);
                        }, executor)
                .thenComposeAsync(user -> directoryDomainResolverService.isWs1SupportDomain(user.getDomain())
                        .thenComposeAsync(
                                isWs1SupportDomain -> validateUserAttributes(user, isJitFlow && isWs1SupportDomain),
                                executor)
                , executor);
    }


    /**
     * Resolves the directory and domain with no existing user and no client id, and applies them
     * to the user. Read-only attributes are filtered as in a non-JIT create. There is no
     * sync-client check and no attribute validation.
     */
    private CompletableFuture<User> processDefaultsForMigration(
            User user) {

        return directoryDomainResolverService.resolveDirectoryAndDomain(user, Optional.empty(), NO_CLIENT_ID)
                .thenApplyAsync(
                        resolution -> {

                            log.debug(
                                    "Resolved directory: {}, domain: {}, domainDefaulted: {} for user with name {} and" +
                                            " " + "id {}",
                                    resolution.getDirectory().getName(),
                                    resolution.getDomain(),
                                    resolution.isDomainDefaulted(),
                                    user.getUsername(),
                                    user.getId());
                            User userWithDomainResolved = user
                                    .withDomain(resolution.getDomain())
                                    .withDirectoryInternalId(resolution.getDirectory().getInternalId())
                                    .withDomainDefaulted(resolution.isDomainDefaulted());

                            replaceReadOnlyAttributes(userWithDomainResolved, Optional.empty(), false);
                            return userWithDomainResolved;
                        }, executor);
    }

    /**
     * Filter conversion runs on the executor. ScimException or QueryBuilderException become a
     * ScimFilterConversionException that fails the future. The select query is then run with its
     * parameters and the pagination, and memberships for all returned users are fetched in one
     * batch.
     */
    @Override
    public CompletableFuture<List<User>> search(final String tenantId,
                                                final Filter filter,
                                                final Optional<SortBy> sortBy,
                                                final Pagination pagination,
                                                List<AttributeDefinition> uadList) {
        return CompletableFuture.supplyAsync(() -> {
                    try {
                        return userQueryBuilderService.convertScimFilterToHqlQuery(tenantId, filter, sortBy, uadList);
                    } catch (ScimException | QueryBuilderException e) {
                        throw new ScimFilterConversionException().withFailConversion();
                    }
                }, executor)
                .thenCompose(hqlQuery -> userDataService.search(hqlQuery.getSelectQuery(),
                        hqlQuery.getParameterValues(),
                        tenantId,
                        pagination))
                .thenComposeAsync(users -> withMemberships(tenantId, users), executor);
    }

    /**
     * A null filter counts every user in the tenant. Here conversion runs on the calling thread,
     * so a conversion failure throws ScimFilterConversionException directly from this method
     * instead of failing the returned future.
     */
    @Override
    public CompletableFuture<Integer> countUsersMatchingFilter(String tenantId, Filter filter,
                                                               List<AttributeDefinition> uadList) {
        if (Objects.isNull(filter)) {
            return userDataService.count(tenantId);
        }
        HqlQuery hqlQuery;
        try {
            hqlQuery = userQueryBuilderService.convertScimFilterToHqlQuery(tenantId, filter, Optional.empty(),
                    uadList);
        } catch (ScimException | QueryBuilderException e) {
            throw new ScimFilterConversionException().withFailConversion();
        }
        return userDataService.count(hqlQuery.getCountQuery(), hqlQuery.getParameterValues());
    }


    @Override
    public CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer directoryId) {
        return userDataService.getDomainsByTenantIdAndDirectoryId(tenantId, directoryId);
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
                                                                                              Integer directoryInternalId,
                                                                                              ProvisioningStatus provisioningStatus) {
        return userDataService.countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(
                tenantId, directoryInternalId, provisioningStatus);
    }

    @Override
    public CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(String tenantId, List<String>
            domains, ProvisioningStatus provisioningStatus, Map<String, String> externalIdToUserName, Integer
                                                                                              directoryInternalId) {
        return userDataService.bulkUpdateUsersWithExternalIdAndProvisioningStatus(tenantId, domains,
                provisioningStatus, externalIdToUserName, directoryInternalId);
    }

    @Override
    public CompletableFuture<Void> updateUsersWithProvisioningStatus(String tenantId, Integer directoryInternalId,
                                                                     ProvisioningStatus provisioningStatus, List<String> externalIds) {
        return userDataService.updateUsersWithProvisioningStatus(tenantId, directoryInternalId, provisioningStatus,
                externalIds);
    }

    @Override
    public CompletableFuture<Void> deleteAllWithProvisioningStatusMigrating(String tenantId, Integer directoryInternalId) {
        return deleteUsersPaginated(tenantId, directoryInternalId);
    }

    /**
     * Pages of 1000 MIGRATING users are fetched and deleted one page at a time. The first page is
     * requested again only after the current delete completes (the deleted users are gone from
     * it), and the recursion stops at the first empty page.
     */
    private CompletableFuture<Void> deleteUsersPaginated(String tenantId, Integer directoryInternalId) {
        // Always page 0 with size 1000: each completed delete removes those users from the
        // MIGRATING set, so page 0 moves forward.
        return userDataService.getAllWithProvisioningStatusMigrating(tenantId, directoryInternalId, 0, 1000)
                .thenCompose(users -> {
                    log.info("Fetch all user with tenant id {} and directoryInternalId {} that have status MIGRATING",
                            tenantId, directoryInternalId);
                    if (CollectionUtils.isEmpty(users)) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }

                    // Delete these users then check recursively for more MIGRATING users
                    return userDataService.deleteUsersPage(tenantId, users, true, true)
                            .thenCompose(v -> deleteUsersPaginated(tenantId, directoryInternalId));
                });
    }

    /**
     * The result holds the incoming attributes that are not read-only, plus the stored user's
     * read-only attributes. Example: a non-JIT update sending hasRuleSet true while storage has
     * false keeps false. On a create (no existing user) read-only attributes are dropped outright.
     * A null attribute list on either user throws NullPointerException.
     */
    private User replaceReadOnlyAttributes(User userToUpdate, Optional<User> existingUserOpt, boolean isJitFlow) {
        final List<UserAttribute> attributesToUpdate = new ArrayList<>(userToUpdate.getAttributes().size());

        for (final UserAttribute attribute : userToUpdate.getAttributes()) {
            if (!isReadOnlyField(attribute.getUserAttributeDefinition(), isJitFlow)) {
                attributesToUpdate.add(attribute);
            }
        }

        existingUserOpt.ifPresent(existingUser -> {
            for (final UserAttribute existingAttribute : existingUser.getAttributes()) {
                // keep existing values only for read only attributes
                if (isReadOnlyField(
                        existingAttribute.getUserAttributeDefinition(),
                        isJitFlow)) {
                    attributesToUpdate.add(existingAttribute);
                }
            }
        });
        return userToUpdate.withAttributes(attributesToUpdate);
    }

    /**
     * A missing definition is never read-only, so such attributes pass through and are reported as
     * unknown by validation. In JIT flows both rules yield false.
     */
    private boolean isReadOnlyField(AttributeDefinition uad, boolean isJitFlow) {
        if (uad == null) {
            return false;
        }
        String scimAttrName = uad.getScimAttributeName();

        // Restrict non-jit flow from updating service access attributes
        if (scimAttrName.startsWith("urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User") &&
                !isJitFlow) {
            return true;
        }

        // Restrict non-jit flow from updating hasRuleSet attribute
        return scimAttrName.equals("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:hasRuleSet") && !isJitFlow;
    }

    /**
     * A user without an active attribute counts as inactive.
     */
    private boolean isUserActive(User user) {
        return getActiveAttribute(user)
                .map(UserAttribute::getSingleValueAsBoolean)
                .orElse(false);
    }

    /**
     * The name match ignores case. An attribute with a null definition makes this throw
     * NullPointerException.
     */
    private Optional<UserAttribute> getActiveAttribute(User user) {
        return user.getAttributes().stream()
                .filter(attr -> attr.getUserAttributeDefinition()
                        .getScimAttributeName()
                        .equalsIgnoreCase("urn:ietf:params:scim:schemas:core:2.0:User:active"))
                .findFirst();
    }

    /**
     * A missing stored active attribute counts as false. The attribute list is rebuilt only when
     * the values differ. Example: stored absent, incoming false leaves the user unchanged;
     * incoming true adds the attribute.
     */
    private User replaceActiveAttr(User existingUser, UserAttribute updatedActiveAttr) {
        final Optional<UserAttribute> existingActiveAttrOpt = getActiveAttribute(existingUser);
        final boolean existingActiveAttrValue = existingActiveAttrOpt
                .map(UserAttribute::getSingleValueAsBoolean)
                .orElse(false);

        if (existingActiveAttrValue != updatedActiveAttr.getSingleValueAsBoolean()) {
            // create and replace user attributes if only existing and updated active flag has changed
            List<UserAttribute> updatedUserAttrs = new ArrayList<>(existingUser.getAttributes());
            existingActiveAttrOpt.ifPresent(updatedUserAttrs::remove);
            updatedUserAttrs.add(updatedActiveAttr);
            return existingUser.withAttributes(updatedUserAttrs);
        }

        return existingUser;

    }

    /**
     * A null version on the provided user skips the check entirely. Any other value must equal the
     * stored version, or UserVersionMismatchException is thrown.
     */
    private User validateVersion(User fetchedUser, User providedUser) {
        if (providedUser.getVersion() != null && !Objects.equals(fetchedUser.getVersion(),
                providedUser.getVersion())) {
            log.warn(
                    "Cannot modify user with name: {} when update version: {} mismatches with existing version: {}",
                    providedUser.getUsername(),
                    providedUser.getVersion(),
                    fetchedUser.getVersion());
            throw UserVersionMismatchException.withVersion(providedUser.getVersion());
        }
        return fetchedUser;
    }

    /**
     * Replaces the user's memberships with those stored for its internal id.
     */
    private CompletableFuture<User> withMemberships(User user) {
        return userDataService.getGroupMemberships(user.getTenantId(), user.getInternalId())
                .thenApply(user::withMemberships);
    }

    /**
     * One lookup for the set of all internal ids. A user with no entry in the result gets an empty
     * membership list rather than null. The output keeps the input order.
     */
    private CompletableFuture<List<User>> withMemberships(String tenantId, List<User> users) {
        return userDataService
                .getGroupMemberships(tenantId,
                        users.stream()
                                .map(User::getInternalId)
                                .collect(Collectors.toSet()))
                .thenApplyAsync(groupMembershipsByUserIds -> users.stream()
                        .map(user -> user
                                .withMemberships(Optional
                                        .ofNullable(groupMembershipsByUserIds.get(user.getInternalId()))
                                        .orElse(Collections.emptyList()))
                        )
                        .collect(Collectors.toList()), executor
                );
    }

    /**
     * Every path throws, so an exceptionally stage using this never recovers. The two uniqueness
     * cases become UserAlreadyExistsException, built from the given user's username and domain or
     * its externalId. Any other failure is rethrown wrapped in CompletionException.
     */
    private User handleUniquenessException(User user, Throwable failure) {
        Throwable cleansedException = ExceptionUtils.cleanseTop(failure);

        if (cleansedException instanceof UserNameAndDomainUniquenessException) {
            throw new UserAlreadyExistsException().withUsername(user.getUsername(), user.getDomain());
        } else if (cleansedException instanceof UserExternalIdUniquenessException) {
            throw new UserAlreadyExistsException().withExternalId(user.getExternalId());
        }
        throw new CompletionException(cleansedException);
    }

    private boolean isSyncClientAvailableOrJitFlow(boolean isJitFlow,
                                                   DirectoryDomainResolverService.Resolution resolution) {
        // True for a JIT flow into a JIT directory, or whenever the resolution carries a
        // sync-client configuration. Example: a JIT flow into a non-JIT directory without a sync
        // client gives false.
        DirectoryType directoryType = resolution.getDirectory().getType();
        return (isJitFlow && DirectoryType.JIT.equals(directoryType)) ||
                resolution.getSyncClientConfiguration().isPresent();
    }

    private CompletableFuture<DirectoryDomainResolverService.Resolution> resolveDomainAndDirectory(
            Optional<DirectoryDomainResolverService.Resolution> resolutionOpt, User userToCreateOrUpdate,
            Optional<User> existingUserEntity, Optional<String> clientIdOpt) {
        // A caller-supplied resolution is used as it is, without consulting the resolver.
        return resolutionOpt
                .map(CompletableFuture::completedFuture)
                .orElseGet(() -> directoryDomainResolverService
                        .resolveDirectoryAndDomain(userToCreateOrUpdate, existingUserEntity, clientIdOpt));

    }

    /**
     * Blocks the calling thread on join(). A null list gives a new empty list. Otherwise the same
     * list is changed and returned. When the tenant has the group enabled and ALL_USERS exists, a
     * SCIM Group of type "direct" is appended, even if the list already holds it. A failure in the
     * group lookup, or in add on an unmodifiable list, returns the list unchanged. A failure of
     * the tenant-setting lookup surfaces from join() as CompletionException.
     */
    @Override
    public List<Group> addAllUsersGroup(String tenantId, List<Group> userGroups) {
        if (userGroups == null) {
            return Collections.emptyList();
        }

        return tenantConfigurationService.isAllUsersGroupEnabled(tenantId)
                .thenCompose(isAllUsersGroupEnabled -> {
                    if (Boolean.TRUE.equals(isAllUsersGroupEnabled)) {
                        return groupService.get(tenantId, "ALL_USERS", DO_NOT_INCLUDE_MEMBERSHIPS)
                                .thenApply(allUsersGroupOpt -> {
                                    if (allUsersGroupOpt.isPresent()) {
                                        var allUsersGroup = allUsersGroupOpt.get();
                                        var group = new Group();

                                        group.setValue(String.valueOf(allUsersGroup.getId()));
                                        group.setType("direct");
                                        group.setDisplay(allUsersGroup.getName());
                                        userGroups.add(group);
                                        return userGroups;
                                    } else {
                                        return userGroups;
                                    }
                                }).exceptionally(ex -> userGroups) // Return the original list in case of an exception
                        ;
                    }
                    return CompletableFuture.completedFuture(userGroups);
                })
                .join(); // Blocks until the CompletableFuture is completed
    }
}
