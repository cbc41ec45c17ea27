package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.datastore.entity.UserAttributeDb;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.datastore.entity.UserSpecification;
import com.vmware.vidm.usergroup.datastore.exception.UserExternalIdUniquenessException;
import com.vmware.vidm.usergroup.datastore.exception.UserGroupDataIntegrityException;
import com.vmware.vidm.usergroup.datastore.exception.UserNameAndDomainUniquenessException;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.readonly.datastore.AttributeDefinitionReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.GroupMembershipReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.UserAttributeReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.UserCustomReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.UserReadOnlyRepository;
import com.vmware.vidm.usergroup.scim2.schema.ScimCoreSchema;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import com.google.common.collect.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * JPA-backed user store. Each database call runs on the "dbOperationsExecutor" executor. Reads go
 * through the read-only repositories, and every user returned carries its attributes. Writes go
 * through UserCustomRepository, whose transaction covers the user row, its attribute rows,
 * memberships, tombstone and change event. Users passed in are cast to UserDb, so they must be
 * the instances EntityFactoryRds creates.
 */
@Service
@ParametersAreNonnullByDefault
@TraceSubsegment
public class UserRdsDataService extends AbstractRdsDataService implements UserDataService {

    /**
     * User table properties a filter may name directly: the user's id and its user name.
     */
    private static final Set<String> ALLOWED_DIRECT_USER_DB_FIELDS = Set.of("id", "username");

    private static final String ROLES_FILTER_KEY = "roles";
    private static final String DEFAULT_SORT_PROPERTY = "username";
    private static final String INTERNAL_ID = "internalId";
    private static final String DESC = "desc";
    private static final String HAS_RULE_SET_ATTRIBUTE = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:hasRuleSet";

    /**
     * Attribute row columns a definition's sub-attribute mapping may name. type and primary have
     * fields of their own on AttributeValue, so they are not listed here.
     */
    private static final Map<String, Function<UserAttributeDb, String>> SUB_ATTRIBUTE_GETTERS = Map.of(
            "value", UserAttributeDb::getValue,
            "subAttr1", UserAttributeDb::getSubAttr1,
            "subAttr2", UserAttributeDb::getSubAttr2,
            "subAttr3", UserAttributeDb::getSubAttr3,
            "subAttr4", UserAttributeDb::getSubAttr4,
            "subAttr5", UserAttributeDb::getSubAttr5);

    private static final Map<String, BiConsumer<UserAttributeDb, String>> SUB_ATTRIBUTE_SETTERS = Map.of(
            "subAttr1", UserAttributeDb::setSubAttr1,
            "subAttr2", UserAttributeDb::setSubAttr2,
            "subAttr3", UserAttributeDb::setSubAttr3,
            "subAttr4", UserAttributeDb::setSubAttr4,
            "subAttr5", UserAttributeDb::setSubAttr5);

    private final UserRepository userRepository;
    private final UserReadOnlyRepository userReadOnlyRepository;
    private final UserCustomRepository userCustomRepository;
    private final UserCustomReadOnlyRepository userCustomReadOnlyRepository;
    private final UserAttributeRepository userAttributeRepository;
    private final UserAttributeReadOnlyRepository userAttributeReadOnlyRepository;
    private final AttributeDefinitionReadOnlyRepository attributeDefinitionReadOnlyRepository;
    private final GroupMembershipReadOnlyRepository membershipReadOnlyRepository;
    private final TombstoneRepository tombstoneRepository;
    private final ContextPassingExecutor executor;

    public UserRdsDataService(UserRepository userRepository,
                              UserReadOnlyRepository userReadOnlyRepository,
                              UserCustomRepository userCustomRepository,
                              UserCustomReadOnlyRepository userCustomReadOnlyRepository,
                              UserAttributeRepository userAttributeRepository,
                              UserAttributeReadOnlyRepository userAttributeReadOnlyRepository,
                              AttributeDefinitionReadOnlyRepository attributeDefinitionReadOnlyRepository,
                              GroupMembershipReadOnlyRepository membershipReadOnlyRepository,
                              TombstoneRepository tombstoneRepository,
                              @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.userRepository = userRepository;
        this.userReadOnlyRepository = userReadOnlyRepository;
        this.userCustomRepository = userCustomRepository;
        this.userCustomReadOnlyRepository = userCustomReadOnlyRepository;
        this.userAttributeRepository = userAttributeRepository;
        this.userAttributeReadOnlyRepository = userAttributeReadOnlyRepository;
        this.attributeDefinitionReadOnlyRepository = attributeDefinitionReadOnlyRepository;
        this.membershipReadOnlyRepository = membershipReadOnlyRepository;
        this.tombstoneRepository = tombstoneRepository;
        this.executor = executor;
    }

    /**
     * True when the (already normalized) filter key is a property of the user table that may be
     * filtered on directly; any other key is looked up as an attribute alias.
     */
    public static boolean isAllowedDirectUserDbField(String property) {
        return property != null && ALLOWED_DIRECT_USER_DB_FIELDS.contains(property);
    }

    // Single-user reads

    @Override
    public CompletableFuture<Optional<User>> get(String tenantId, UUID id) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userReadOnlyRepository.findByTenantIdAndId(tenantId, id)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<User>> getByExternalId(String tenantId, String externalId) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userReadOnlyRepository.findByTenantIdAndExternalId(tenantId, externalId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<User>> getByUsernameAndDomain(String tenantId, String username, String domain) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId,
                        userReadOnlyRepository.findByTenantIdAndUsernameAndDomain(tenantId, username, domain)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Reads the user row and its attribute rows through the writable repositories, so a user
     * written a moment ago (a JIT user being provisioned) is found.
     */
    @Override
    public CompletableFuture<Optional<User>> findFromWriterByInternalId(String tenantId, Long id) {
        return CompletableFuture.supplyAsync(() -> userRepository.findByTenantIdAndInternalId(tenantId, id)
                        .map(userDb -> withAttributes(tenantId, List.of(userDb),
                                userIds -> userAttributeRepository.findByUserId(userDb.getInternalId())).get(0)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The id a user with this external id had when it was deleted, read from its tombstone.
     */
    @Override
    public CompletableFuture<Optional<UUID>> findPreviouslyKnownId(String tenantId, String externalId) {
        return CompletableFuture.supplyAsync(() -> tombstoneRepository
                        .findByTenantIdAndResourceTypeAndExternalId(tenantId, ResourceType.USER, externalId)
                        .map(TombstoneDb::getId), executor)
                .exceptionally(this::convertAndThrow);
    }

    // List reads

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> findAll(String tenantId) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userReadOnlyRepository.findByTenantId(tenantId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> findByIds(String tenantId, Set<UUID> ids) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId,
                        inChunks(ids, chunk -> userReadOnlyRepository.findAllByTenantIdAndIdIn(tenantId, new HashSet<>(chunk)))), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> findEntitiesLastModifiedBetween(String tenantId, LocalDateTime lowerBound,
                                                                         LocalDateTime upperBound, Optional<Long> lastId, int limit) {
        // An absent lastId starts at row 0. Only the first page is read; limit caps its size.
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userReadOnlyRepository
                        .findLastModifiedBetweenBeginningWithRowId(tenantId, lowerBound, upperBound, lastId.orElse(0L),
                                PageRequest.of(0, limit))), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> findEntitiesToProcessByInternalIds(String tenantId, Set<Long> ids) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId,
                        inChunks(ids, chunk -> userReadOnlyRepository.findAllByTenantIdAndInternalIdIn(tenantId, new HashSet<>(chunk)))), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> getAllByTenantIdAndDirectoryId(String tenantId, Integer directoryId) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId,
                        userReadOnlyRepository.findAllByTenantIdAndDirectoryInternalId(tenantId, directoryId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId, Integer directoryId,
                                                                                     List<String> externalIds) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, inChunks(externalIds, chunk ->
                        userReadOnlyRepository.findAllByTenantIdAndDirectoryInternalIdAndExternalIdIn(tenantId, directoryId, chunk))), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Users of the directory that have no entry in the user sync cross-reference of directoryId,
     * leaving out those already in provisioningStatus when it is given.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(Integer directoryInternalId,
                                                                                            String tenantId, UUID directoryId,
                                                                                            Pageable pageable,
                                                                                            @Nullable ProvisioningStatus provisioningStatus) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userRepository
                        .findByDirectoryIdAndTenantIdAndNotInUserSyncXref(directoryInternalId, tenantId, directoryId,
                                provisioningStatus, pageable)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A page of the directory's MIGRATING users, in no particular order.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> getAllWithProvisioningStatusMigrating(String tenantId, Integer directoryInternalId,
                                                                              int page, int size) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userRepository
                        .findAllByTenantIdAndProvisioningStatusAndDirectoryInternalId(tenantId, ProvisioningStatus.MIGRATING,
                                directoryInternalId, PageRequest.of(page, size))), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Runs a query built by the SCIM filter converter. The callers pass the select query first,
     * then its parameter values (bound to param1..paramN), then the tenant. The query must select
     * the user as its first column.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<User>> search(String selectQuery, List<Object> parameterValues, String tenantId,
                                                Pagination pagination) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId,
                        userCustomReadOnlyRepository.search(selectQuery, parameterValues, pagination)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Counts with a count query built by the SCIM filter converter, whose parameter values are
     * bound to param1..paramN.
     */
    @Override
    public CompletableFuture<Integer> count(String countQuery, List<Object> parameterValues) {
        return CompletableFuture.supplyAsync(() -> userCustomReadOnlyRepository.count(countQuery, parameterValues), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Integer> count(String tenantId) {
        return CompletableFuture.supplyAsync(() -> userReadOnlyRepository.countAllByTenantId(tenantId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Pages are ordered by internal id, so walking them neither repeats nor skips users.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Page<User>> findUsersByDirectoryInternalId(String tenantId, Integer directoryInternalId,
                                                                       Pageable pageable) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userRepository
                        .findByTenantIdAndDirectoryInternalIdWithoutRoles(tenantId, directoryInternalId, pageable)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The callers pass the id of the tenant's "active" attribute definition as the fourth
     * argument: only users whose active value is 'true' or null, and who never logged in or last
     * logged in before lastLoginBefore, are returned.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Page<User>> findUsersByDirectoryInternalIdAndLastLoginBefore(String tenantId,
                                                                                         Integer directoryInternalId,
                                                                                         Timestamp lastLoginBefore,
                                                                                         Integer activeAttributeDefinitionId,
                                                                                         Pageable pageable) {
        return CompletableFuture.supplyAsync(() -> withAttributes(tenantId, userRepository
                        .findByTenantIdAndInternalIdAndLastLoginTimeBefore(tenantId, directoryInternalId, lastLoginBefore,
                                activeAttributeDefinitionId, pageable)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The filter group's "and" conditions and the disjunction of its "or" conditions are all
     * AND-ed onto the tenant. A condition keyed "roles" tests for any role, "roleName" and
     * "roleDisplayName" test the roles, "userid" and "username" the user row, and any other key
     * the attribute of that alias. Pages are 0-based; sortBy defaults to the user name, with the
     * internal id as tie-breaker.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public <T extends User> CompletableFuture<Page<T>> getAllByFilterConditions(String tenantId, @Nullable FilterGroup filterGroup,
                                                                               @Nullable String sortBy, @Nullable String sort,
                                                                               int page, int size) {
        Sort.Direction direction = DESC.equalsIgnoreCase(sort) ? Sort.Direction.DESC : Sort.Direction.ASC;
        String sortProperty = StringUtils.defaultIfBlank(sortBy, DEFAULT_SORT_PROPERTY);
        Sort order = INTERNAL_ID.equals(sortProperty) ? Sort.by(direction, INTERNAL_ID)
                : Sort.by(direction, sortProperty).and(Sort.by(Sort.Direction.ASC, INTERNAL_ID));
        return CompletableFuture.supplyAsync(() -> (Page<T>) (Page<?>) withAttributes(tenantId,
                        userRepository.findAll(buildSpecification(tenantId, filterGroup), PageRequest.of(page, size, order))), executor)
                .exceptionally(this::convertAndThrow);
    }

    // Memberships

    @Override
    public CompletableFuture<List<GroupMembership>> getGroupMemberships(String tenantId, Long userInternalId) {
        return CompletableFuture.supplyAsync(() -> membershipReadOnlyRepository
                        .findMembersByTenantIdAndUserIds(tenantId, Set.of(userInternalId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Users without memberships have no key in the result.
     */
    @Override
    public CompletableFuture<Map<Long, List<GroupMembership>>> getGroupMemberships(String tenantId, Set<Long> userInternalIds) {
        return CompletableFuture.supplyAsync(() -> inChunks(userInternalIds, chunk -> membershipReadOnlyRepository
                        .findMembersByTenantIdAndUserIds(tenantId, new HashSet<>(chunk))).stream()
                        .collect(Collectors.groupingBy(GroupMembership::getMemberInternalId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    // Writes

    /**
     * Inserts the user with its attributes, and adds it to the groups whose internal ids are
     * passed beside it (the callers pass the All Users group or the groups of a migrated user).
     * A tombstone of the same external id is removed and a creation event is logged. A user name
     * and domain, or an external id, already taken in the tenant fails the future with the
     * matching uniqueness exception.
     */
    @Override
    public CompletableFuture<User> save(User user, Set<Long> groupInternalIds) {
        if (user.getInternalId() != null) {
            return CompletableFutures.failed(new IllegalArgumentException("User being saved can not have internal id already present."));
        }
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        UserDb userDb = (UserDb) user.withCreatedDate(now).withLastModifiedDate(now);
        return CompletableFuture.supplyAsync(() -> persist(userDb, groupInternalIds), executor)
                .exceptionally(this::convertKeepingIntegrityFailures);
    }

    /**
     * Writes the user row and replaces its attribute rows by the user's attributes: unchanged rows
     * stay, changed rows are updated, missing rows are deleted. A null attribute list leaves the
     * attribute rows as they are. Memberships are not touched.
     */
    @Override
    public CompletableFuture<User> update(User user) {
        if (user.getInternalId() == null) {
            return CompletableFutures.failed(new IllegalArgumentException("User being updated can not have internal id absent."));
        }
        UserDb userDb = (UserDb) user.withLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));
        return CompletableFuture.supplyAsync(() -> persist(userDb, Set.of()), executor)
                .exceptionally(this::convertKeepingIntegrityFailures);
    }

    /**
     * Deletes the user with its attributes and memberships, writes its tombstone and a deletion
     * event. The flag is recorded in the event as whether the user's parent was deleted.
     */
    @Override
    public CompletableFuture<Void> delete(User user, boolean parentDeleted) {
        return CompletableFuture.runAsync(() -> userCustomRepository.delete((UserDb) user, parentDeleted), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The flags go to UserCustomRepository.deleteUsers as given: the first is the soft delete
     * (tombstones and change events are written), the second whether the users' parent was
     * deleted.
     */
    @Override
    public CompletableFuture<Void> deleteUsersPage(String tenantId, List<User> usersToDelete, boolean softDelete,
                                                   boolean parentDeleted) {
        if (usersToDelete.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        List<UserDb> userDbs = usersToDelete.stream().map(UserDb.class::cast).collect(Collectors.toList());
        return CompletableFuture.runAsync(() -> userCustomRepository.deleteUsers(userDbs, tenantId, softDelete, parentDeleted), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Sets the definition's value for each user of the map (user internal id to value), updating
     * the user's existing row for that definition or inserting one.
     */
    @Override
    public CompletableFuture<Void> saveUserAttributeValueForUsers(AttributeDefinition attributeDefinition,
                                                                  Map<Long, String> userBusinessAttributes) {
        if (userBusinessAttributes.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        Integer uadId = attributeDefinition.getInternalId();
        Map<Long, UserAttributeDb> attributesByUserId = new LinkedHashMap<>();
        userBusinessAttributes.forEach((userId, value) -> attributesByUserId.put(userId, new UserAttributeDb(userId, uadId, value)));
        return CompletableFuture.runAsync(() -> userCustomRepository.saveUserAttributes(uadId, attributesByUserId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Sets the value of the given definition on the users' existing rows and returns how many rows
     * changed; users without a row for the definition get none.
     */
    @Override
    public CompletableFuture<Integer> updateUsersAttributeByUserIdIn(List<User> users, Integer attributeId, String attributeValue) {
        if (users.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        List<Long> userIds = users.stream().map(User::getInternalId).collect(Collectors.toList());
        return CompletableFuture.supplyAsync(() -> Lists.partition(userIds, MAX_WHERE_IN_ITEMS).stream()
                        .mapToInt(chunk -> userCustomRepository.updateUsersAttributeByUserIdIn(chunk, attributeId, attributeValue))
                        .sum(), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> updateProvisioningStatuses(String tenantId, Integer directoryInternalId,
                                                              ProvisioningStatus provisioningStatus) {
        return CompletableFuture.runAsync(() -> userRepository.updateProvisioningStatuses(tenantId, directoryInternalId,
                        provisioningStatus), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Moves every user of the tenant in the given domain into the directory and sets its status.
     */
    @Override
    public CompletableFuture<Void> updateDirectoryInternalIdAndProvisioningStatuses(String tenantId, String domain,
                                                                                    Integer directoryInternalId,
                                                                                    ProvisioningStatus provisioningStatus) {
        return CompletableFuture.runAsync(() -> userRepository.updateDirectoryInternalIdAndProvisioningStatuses(tenantId, domain,
                        directoryInternalId, provisioningStatus), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The callers pass the selected domains and a map of external id to user name. Each MIGRATING
     * user of the directory in one of the domains whose name (bare or name@domain) is in the map
     * takes the mapped external id and the new status, unless another user of the directory
     * already has that external id.
     */
    @Override
    public CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(String tenantId, List<String> domains,
                                                                                      ProvisioningStatus provisioningStatus,
                                                                                      Map<String, String> externalIdToUserName,
                                                                                      Integer directoryInternalId) {
        if (domains.isEmpty() || externalIdToUserName.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        List<Map.Entry<String, String>> mappings = new ArrayList<>(externalIdToUserName.entrySet());
        String[] externalIds = mappings.stream().map(Map.Entry::getKey).toArray(String[]::new);
        String[] userNames = mappings.stream().map(Map.Entry::getValue).toArray(String[]::new);
        return CompletableFuture.runAsync(() -> userRepository.bulkUpdateUsersWithExternalIdAndProvisioningStatus(tenantId,
                        domains, userNames, externalIds, provisioningStatus.name(), ProvisioningStatus.MIGRATING.name(),
                        directoryInternalId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Only users of the directory with one of the external ids that are still MIGRATING take the
     * new status.
     */
    @Override
    public CompletableFuture<Void> updateUsersWithProvisioningStatus(String tenantId, Integer directoryInternalId,
                                                                     ProvisioningStatus provisioningStatus, List<String> externalIds) {
        if (externalIds.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return CompletableFuture.runAsync(() -> Lists.partition(externalIds, MAX_WHERE_IN_ITEMS)
                        .forEach(chunk -> userRepository.updateUsersWithProvisioningStatus(tenantId, directoryInternalId,
                                provisioningStatus, chunk, ProvisioningStatus.MIGRATING)), executor)
                .exceptionally(this::convertAndThrow);
    }

    // Counts and lookups

    /**
     * An empty directory list has no users.
     */
    @Override
    public CompletableFuture<Boolean> hasUsers(String tenantId, List<Integer> directoryInternalIds) {
        if (directoryInternalIds.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> Boolean.TRUE.equals(userReadOnlyRepository
                        .existsByTenantIdAndDirectoryInternalIdIn(tenantId, directoryInternalIds)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId) {
        return CompletableFuture.supplyAsync(() -> userReadOnlyRepository.countAllByTenantIdAndDirectoryInternalId(tenantId,
                        directoryInternalId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
                                                                                              Integer directoryInternalId,
                                                                                              ProvisioningStatus provisioningStatus) {
        return CompletableFuture.supplyAsync(() -> userReadOnlyRepository.countAllByTenantIdAndDirectoryInternalIdAndProvisioningStatus(
                        tenantId, directoryInternalId, provisioningStatus), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * The distinct lower-cased domains of the directory's users.
     */
    @Override
    public CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer directoryId) {
        return CompletableFuture.supplyAsync(() -> userRepository.getDomainsByTenantIdAndDirectoryId(directoryId, tenantId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<SimplifiedEntityInfo>> findSimplifiedUserInfoByIds(String tenantId, Set<Long> internalIds) {
        return CompletableFuture.supplyAsync(() -> inChunks(internalIds, chunk -> userReadOnlyRepository
                        .findSimplifiedUserInfoByIds(tenantId, new HashSet<>(chunk))), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<AttributeDefinition>> findAllAttributeDefinitions(String tenantId) {
        return CompletableFuture.supplyAsync(() -> attributeDefinitionReadOnlyRepository
                        .findByTenantIdAndResourceType(tenantId, ResourceType.USER).stream()
                        .map(AttributeDefinition.class::cast)
                        .collect(Collectors.toList()), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Finds the users whose value of the given definition is one of the values, keyed by the
     * value they matched. userName and externalId are read from the user row, any other
     * definition from the attribute rows. When several users share a value, the first one found
     * is kept.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Map<String, User>> findUsersToProcessByAttributeDefinition(String tenantId,
                                                                                        AttributeDefinition attributeDefinition,
                                                                                        Set<String> values) {
        if (values.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        String attributeName = StringUtils.substringAfterLast(":" + attributeDefinition.getScimAttributeName(), ":");
        return CompletableFuture.<Map<String, User>>supplyAsync(() -> {
            List<Pair<String, UserDb>> matches;
            if (ScimCoreSchema.USER_NAME.equalsIgnoreCase(attributeName)) {
                matches = inChunks(values, chunk -> userReadOnlyRepository.findByTenantIdAndUsernameIn(tenantId, new HashSet<>(chunk)))
                        .stream().map(match -> Pair.of(match.getAttributeValue(), match.getUserDb())).toList();
            } else if (ScimCoreSchema.EXTERNAL_ID.equalsIgnoreCase(attributeName)) {
                matches = inChunks(values, chunk -> userReadOnlyRepository.findByTenantIdAndExternalIdIn(tenantId, new HashSet<>(chunk)))
                        .stream().map(match -> Pair.of(match.getAttributeValue(), match.getUserDb())).toList();
            } else {
                List<UserAttributeReadOnlyRepository.UserIdAndValueProjection> rows = inChunks(values, chunk ->
                        userAttributeReadOnlyRepository.findAllByUadIdAndValueIn(attributeDefinition.getInternalId(), new HashSet<>(chunk)));
                Map<Long, UserDb> usersById = inChunks(rows.stream().map(UserAttributeReadOnlyRepository.UserIdAndValueProjection::getUserId)
                                .collect(Collectors.toSet()),
                        chunk -> userReadOnlyRepository.findAllByTenantIdAndInternalIdIn(tenantId, new HashSet<>(chunk)))
                        .stream().collect(Collectors.toMap(UserDb::getInternalId, Function.identity()));
                matches = rows.stream().filter(row -> usersById.containsKey(row.getUserId()))
                        .map(row -> Pair.of(row.getValue(), usersById.get(row.getUserId()))).toList();
            }
            withAttributes(tenantId, matches.stream().map(Pair::getRight).distinct().toList());
            return matches.stream().collect(Collectors.toMap(Pair::getLeft, match -> (User) match.getRight(),
                    (first, second) -> first, LinkedHashMap::new));
        }, executor).exceptionally(this::convertAndThrow);
    }

    /**
     * User names of the tenant's users in JIT directories whose hasRuleSet attribute is "true",
     * that is, the administrators created by JIT logins.
     */
    @Override
    public CompletableFuture<List<String>> findJitDirectoryAdminsByTenantId(String tenantId) {
        return CompletableFuture.supplyAsync(() -> userRepository.findUsernamesByDirectoryTypeAndAttributeValue(tenantId,
                        DirectoryType.JIT, HAS_RULE_SET_ATTRIBUTE, Boolean.TRUE.toString()), executor)
                .exceptionally(this::convertAndThrow);
    }

    // Private helpers

    /**
     * Checks uniqueness, splits the user's attribute rows against the stored ones and persists the
     * user, its attribute changes and the new memberships in one transaction. The transient fields
     * of the given user are carried over to the saved instance.
     */
    private User persist(UserDb user, Set<Long> groupInternalIds) {
        checkUniqueness(user);
        List<UserAttributeDb> attributesToUpsert = new ArrayList<>();
        List<Long> attributesToDelete = new ArrayList<>();
        if (user.getAttributes() != null) {
            Pair<List<UserAttributeDb>, List<UserAttributeDb>> diff = getDiffOfEntityLists(UserAttributeDb.ENTITY_MATCH_FUNCTION,
                    toAttributeRows(user.getInternalId(), user.getAttributes()),
                    user.getInternalId() == null ? List.of() : userAttributeRepository.findByUserId(user.getInternalId()),
                    UserAttributeDb.ENTITY_EQUALITY_FUNCTION);
            attributesToUpsert.addAll(diff.getLeft());
            diff.getRight().forEach(attribute -> attributesToDelete.add(attribute.getInternalId()));
        }
        UserDb savedUser = userCustomRepository.persist(user, attributesToDelete, attributesToUpsert, groupInternalIds);
        savedUser.setAttributes(user.getAttributes());
        savedUser.setDirectoryId(user.getDirectoryId());
        user.getMemberships().ifPresent(savedUser::setMemberships);
        return savedUser;
    }

    /**
     * User name and domain, and a non-blank external id, must not belong to another user of the
     * tenant.
     */
    private void checkUniqueness(UserDb user) {
        userReadOnlyRepository.findByTenantIdAndUsernameAndDomain(user.getTenantId(), user.getUsername(), user.getDomain())
                .filter(existing -> !existing.getInternalId().equals(user.getInternalId()))
                .ifPresent(existing -> {
                    throw new UserNameAndDomainUniquenessException(new IllegalStateException(
                            String.format("User name %s and domain %s are already taken", user.getUsername(), user.getDomain())));
                });
        if (StringUtils.isNotBlank(user.getExternalId())) {
            userReadOnlyRepository.findByTenantIdAndExternalId(user.getTenantId(), user.getExternalId())
                    .filter(existing -> !existing.getInternalId().equals(user.getInternalId()))
                    .ifPresent(existing -> {
                        throw new UserExternalIdUniquenessException(new IllegalStateException(
                                String.format("External id %s is already taken", user.getExternalId())));
                    });
        }
    }

    /**
     * Uniqueness failures reach the caller as they are, so it can tell them apart; any other
     * failure is converted as usual.
     */
    private <T> T convertKeepingIntegrityFailures(Throwable failure) {
        Throwable cleansedException = ExceptionUtils.cleanseTop(failure);
        if (cleansedException instanceof UserGroupDataIntegrityException) {
            throw (RuntimeException) cleansedException;
        }
        return convertAndThrow(failure);
    }

    private Optional<User> withAttributes(String tenantId, Optional<UserDb> user) {
        return user.map(userDb -> withAttributes(tenantId, List.of(userDb)).get(0));
    }

    private Page<User> withAttributes(String tenantId, Page<UserDb> users) {
        return new PageImpl<>(withAttributes(tenantId, users.getContent()), users.getPageable(), users.getTotalElements());
    }

    private List<User> withAttributes(String tenantId, List<UserDb> users) {
        return withAttributes(tenantId, users, userIds -> inChunks(userIds, userAttributeReadOnlyRepository::findByUserIdIn));
    }

    /**
     * Sets on each user its attributes, built from its attribute rows and the tenant's user
     * attribute definitions. Rows of a definition the tenant no longer has are left out.
     */
    private List<User> withAttributes(String tenantId, List<UserDb> users,
                                      Function<List<Long>, List<UserAttributeDb>> attributeRowsLoader) {
        if (users.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Integer, AttributeDefinition> definitions = attributeDefinitionReadOnlyRepository
                .findByTenantIdAndResourceType(tenantId, ResourceType.USER).stream()
                .collect(Collectors.toMap(AttributeDefinition::getInternalId, Function.identity()));
        Map<Long, List<UserAttributeDb>> rowsByUserId = attributeRowsLoader
                .apply(users.stream().map(UserDb::getInternalId).toList()).stream()
                .sorted(Comparator.comparing(UserAttributeDb::getInternalId))
                .collect(Collectors.groupingBy(UserAttributeDb::getUserId));
        users.forEach(user -> user.setAttributes(toUserAttributes(rowsByUserId.getOrDefault(user.getInternalId(), List.of()), definitions)));
        return new ArrayList<>(users);
    }

    /**
     * One UserAttribute per definition, holding one value per row. A row gives its value, type and
     * primary, and each sub-attribute the definition maps to one of the row's columns.
     */
    private static List<UserAttribute> toUserAttributes(List<UserAttributeDb> rows, Map<Integer, AttributeDefinition> definitions) {
        Map<Integer, List<AttributeValue>> valuesByDefinitionId = new LinkedHashMap<>();
        rows.stream().filter(row -> definitions.containsKey(row.getUadId())).forEach(row -> {
            AttributeValue value = new AttributeValue(row.getType(), row.getPrimary()).withValue(row.getValue());
            definitions.get(row.getUadId()).getScimSubAttributeMapping().forEach((subAttribute, column) ->
                    Optional.ofNullable(SUB_ATTRIBUTE_GETTERS.get(column))
                            .ifPresent(getter -> value.setSubAttributeValue(subAttribute, getter.apply(row))));
            valuesByDefinitionId.computeIfAbsent(row.getUadId(), id -> new ArrayList<>()).add(value);
        });
        return valuesByDefinitionId.entrySet().stream()
                .map(entry -> new UserAttribute(definitions.get(entry.getKey()), entry.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * One row per attribute value; sub-attributes go to the columns the definition maps them to.
     * Attributes without a stored definition have no row.
     */
    private static List<UserAttributeDb> toAttributeRows(@Nullable Long userInternalId, List<UserAttribute> attributes) {
        List<UserAttributeDb> rows = new ArrayList<>();
        for (UserAttribute attribute : attributes) {
            AttributeDefinition definition = attribute.getUserAttributeDefinition();
            if (definition == null || definition.getInternalId() == null) {
                continue;
            }
            for (AttributeValue value : attribute.getValues()) {
                UserAttributeDb row = new UserAttributeDb(userInternalId, definition.getInternalId(), value.getValue())
                        .withType(value.getType().orElse(null))
                        .withPrimary(value.getPrimary().orElse(null));
                definition.getScimSubAttributeMapping().forEach((subAttribute, column) ->
                        Optional.ofNullable(SUB_ATTRIBUTE_SETTERS.get(column))
                                .ifPresent(setter -> setter.accept(row, value.getSubAttributeValue(subAttribute))));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Tenant first; then each "and" condition; then the "or" conditions as one disjunction. The
     * query is distinct, because the role joins repeat a user once per role.
     */
    private static Specification<UserDb> buildSpecification(String tenantId, @Nullable FilterGroup filterGroup) {
        Specification<UserDb> specification = UserSpecification.hasTenant(tenantId)
                .and((Specification<UserDb> & Serializable) (root, query, cb) -> {
                    query.distinct(true);
                    return null;
                });
        if (filterGroup != null && !CollectionUtils.isEmpty(filterGroup.getAnd())) {
            for (FilterCondition condition : filterGroup.getAnd()) {
                specification = specification.and(toSpecification(tenantId, condition));
            }
        }
        if (filterGroup != null && !CollectionUtils.isEmpty(filterGroup.getOr())) {
            specification = specification.and(filterGroup.getOr().stream()
                    .map(condition -> toSpecification(tenantId, condition))
                    .reduce(Specification::or)
                    .orElseThrow());
        }
        return specification;
    }

    private static Specification<UserDb> toSpecification(String tenantId, FilterCondition condition) {
        if (ROLES_FILTER_KEY.equals(condition.getKey())) {
            return UserSpecification.hasFilterRoles(condition);
        }
        if (UserSpecification.ROLE_FIELDS_MAP.containsKey(condition.getKey())) {
            return UserSpecification.hasRoleFilterCondition(condition);
        }
        return UserSpecification.hasAttributeFilterCondition(condition, tenantId);
    }

    /**
     * Runs an IN query over at most MAX_WHERE_IN_ITEMS values at a time and joins the results.
     */
    private static <I, R> List<R> inChunks(Collection<I> values, Function<List<I>, List<R>> query) {
        List<R> results = new ArrayList<>();
        Lists.partition(new ArrayList<>(values), MAX_WHERE_IN_ITEMS).forEach(chunk -> results.addAll(query.apply(chunk)));
        return results;
    }
}
