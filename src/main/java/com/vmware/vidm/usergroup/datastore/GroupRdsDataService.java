package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.GroupAttributeDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupSpecification;
import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.datastore.exception.GroupExternalIdUniquenessException;
import com.vmware.vidm.usergroup.datastore.exception.GroupNameAndDomainUniquenessException;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.model.business.GroupType;
import com.vmware.vidm.usergroup.readonly.datastore.AttributeDefinitionReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.AttributeValueAndGroup;
import com.vmware.vidm.usergroup.readonly.datastore.GroupAttributeReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.GroupCustomReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.GroupMembershipReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.GroupReadOnlyRepository;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import com.google.common.collect.Iterables;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA-backed group store. Each database call runs on the "dbOperationsExecutor" executor. Groups
 * passed in are cast to GroupDb, so they must be the instances EntityFactoryRds creates or that
 * this store returned. Groups read here carry their attributes (GroupAttribute with its
 * definition); members are read through the getGroupMembers calls.
 * <p>
 * Member id sets: the callers pass the ids to remove before the ids to add (see GroupServiceImpl
 * and JitUserServiceImpl), which is also the order GroupCustomRepositoryImpl takes them in.
 */
@Service
@ParametersAreNonnullByDefault
@TraceSubsegment
public class GroupRdsDataService extends AbstractRdsDataService implements GroupDataService {

    private static final Logger log = LoggerFactory.getLogger(GroupRdsDataService.class);

    // Directory groups that are being moved to another directory stay in this status until a sync
    // of the new directory matches them.
    private static final ProvisioningStatus INITIAL_PROVISIONING_STATUS = ProvisioningStatus.MIGRATING;
    private static final String DEFAULT_SORT_PROPERTY = GroupSpecification.NAME;

    private final GroupRepository repository;
    private final GroupReadOnlyRepository readOnlyRepository;
    private final GroupCustomRepository customRepository;
    private final GroupCustomReadOnlyRepository customReadOnlyRepository;
    private final GroupAttributeRepository attributeRepository;
    private final GroupAttributeReadOnlyRepository attributeReadOnlyRepository;
    private final AttributeDefinitionReadOnlyRepository attributeDefinitionReadOnlyRepository;
    private final GroupMembershipRepository membershipRepository;
    private final GroupMembershipReadOnlyRepository membershipReadOnlyRepository;
    private final GroupMembershipCustomRepository membershipCustomRepository;
    private final TombstoneRepository tombstoneRepository;
    private final ContextPassingExecutor executor;

    @Autowired
    public GroupRdsDataService(GroupRepository repository,
                               GroupReadOnlyRepository readOnlyRepository,
                               GroupCustomRepository customRepository,
                               GroupCustomReadOnlyRepository customReadOnlyRepository,
                               GroupAttributeRepository attributeRepository,
                               GroupAttributeReadOnlyRepository attributeReadOnlyRepository,
                               AttributeDefinitionReadOnlyRepository attributeDefinitionReadOnlyRepository,
                               GroupMembershipRepository membershipRepository,
                               GroupMembershipReadOnlyRepository membershipReadOnlyRepository,
                               GroupMembershipCustomRepository membershipCustomRepository,
                               TombstoneRepository tombstoneRepository,
                               @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.customRepository = customRepository;
        this.customReadOnlyRepository = customReadOnlyRepository;
        this.attributeRepository = attributeRepository;
        this.attributeReadOnlyRepository = attributeReadOnlyRepository;
        this.attributeDefinitionReadOnlyRepository = attributeDefinitionReadOnlyRepository;
        this.membershipRepository = membershipRepository;
        this.membershipReadOnlyRepository = membershipReadOnlyRepository;
        this.membershipCustomRepository = membershipCustomRepository;
        this.tombstoneRepository = tombstoneRepository;
        this.executor = executor;
    }

    // ---- single group reads ----

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<Group>> get(String tenant, UUID id) {
        return readOne(tenant, () -> readOnlyRepository.findByTenantIdAndId(tenant, id));
    }

    /**
     * Every caller passes a group name here (for example "ALL_USERS" or a JIT group name), so the
     * String overload looks the group up by name within the tenant. The external-id lookup is
     * getGroupByExternalId.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<Group>> get(String tenant, String name) {
        return readOne(tenant, () -> readOnlyRepository.findByTenantIdAndName(tenant, name));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<Group>> getGroupByExternalId(String tenantName, String externalId) {
        return readOne(tenantName, () -> readOnlyRepository.findByTenantIdAndExternalId(tenantName, externalId));
    }

    /**
     * Reads from the writable repository, so a group written a moment ago is seen.
     */
    @Override
    public CompletableFuture<Optional<Group>> findFromWriterByInternalId(String tenantId, Long id) {
        return readOne(tenantId, () -> repository.findById(id).filter(groupDb -> tenantId.equals(groupDb.getTenantId())));
    }

    /**
     * The UUID a group with this external id had before it was deleted, taken from its tombstone.
     */
    @Override
    public CompletableFuture<Optional<UUID>> findPreviouslyKnownId(String tenant, String externalId) {
        return CompletableFuture.supplyAsync(() -> tombstoneRepository
                        .findByTenantIdAndResourceTypeAndExternalId(tenant, ResourceType.GROUP, externalId)
                        .map(TombstoneDb::getId), executor)
                .exceptionally(this::convertAndThrow);
    }

    // ---- group lists ----

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getAll(String tenant) {
        return readMany(tenant, () -> readOnlyRepository.findByTenantId(tenant));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getAll(String tenant, Integer directoryInternalId) {
        return readMany(tenant, () -> readOnlyRepository.findByTenantIdAndDirectoryInternalId(tenant, directoryInternalId));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getAll(String tenant, Set<Long> ids) {
        return readMany(tenant, () -> inBatches(ids, batch -> readOnlyRepository.findByTenantIdAndInternalIdIn(tenant, new HashSet<>(batch))));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> findEntitiesToProcessByInternalIds(String tenantId, Set<Long> ids) {
        return getAll(tenantId, ids);
    }

    /**
     * One window page, ordered by last-modified date then internal id. An absent lastId starts at
     * row id 0, and limit caps the rows.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> findEntitiesLastModifiedBetween(String tenantId, LocalDateTime lowerBound,
            LocalDateTime upperBound, Optional<Long> lastId, int limit) {
        return readMany(tenantId, () -> readOnlyRepository.findLastModifiedBetweenBeginningWithRowId(
                tenantId, lowerBound, upperBound, lastId.orElse(0L), PageRequest.of(0, limit)));
    }

    /**
     * Callers pass the select query built by GroupQueryBuilderService first, then its parameter
     * values (the tenant id is among them), then the tenant id, which is used to load attributes.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> search(String hqlQuery, List<Object> parameterValues, String tenant,
            Pagination pagination) {
        return readMany(tenant, () -> customReadOnlyRepository.search(hqlQuery, parameterValues, pagination));
    }

    /**
     * Callers pass the count query built by GroupQueryBuilderService and its parameter values.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Integer> count(String countHqlQuery, List<Object> parameterValues) {
        return CompletableFuture.supplyAsync(() -> customReadOnlyRepository.count(countHqlQuery, parameterValues), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId,
            Integer directoryInternalId, List<String> externalIds) {
        return readMany(tenantId, () -> inBatches(externalIds, batch -> readOnlyRepository
                .findAllByTenantIdAndDirectoryInternalIdAndExternalIdIn(tenantId, directoryInternalId, batch)));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getGroupsByTenantIdAndDomainAndNames(String tenantId, String symbolicName,
            List<String> groupNames) {
        return readMany(tenantId, () -> inBatches(groupNames, batch -> readOnlyRepository
                .findByTenantIdAndDomainAndNameIn(tenantId, symbolicName, batch)));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getPreProvisionedGroups(String tenantId, Integer internalDirectoryId) {
        return readMany(tenantId, () -> readOnlyRepository
                .findByTenantIdAndDirectoryInternalIdAndType(tenantId, internalDirectoryId, GroupType.PRE_PROVISIONED));
    }

    /**
     * Groups of the directory whose external id has no entry in the group sync xref of the
     * directory (UUID), leaving out those already in the given status when one is given.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(Integer directoryId,
            String tenantId, UUID syncId, Pageable pageable, @Nullable ProvisioningStatus provisioningStatus) {
        return readMany(tenantId, () -> repository.findByDirectoryIdAndTenantIdAndNotInGroupSyncXref(
                directoryId, tenantId, syncId, provisioningStatus, pageable));
    }

    /**
     * The page of groups to delete; attributes are not loaded.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Page<Group>> findGroupsByDirectoryInternalId(String tenant, Integer directoryInternalId,
            Pageable pageable) {
        return CompletableFuture.supplyAsync(() -> repository
                        .findByTenantIdAndDirectoryInternalIdWithoutRoles(tenant, directoryInternalId, pageable)
                        .map(Group.class::cast), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * offset is the page number (callers count pages from 0) and limit the page size.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<Group>> getAllWithProvisioningStatusMigrating(String tenantId,
            Integer directoryIntegerId, int offset, int limit) {
        return CompletableFuture.supplyAsync(() -> repository.findAllByTenantIdAndProvisioningStatusAndDirectoryInternalId(
                        tenantId, ProvisioningStatus.MIGRATING, directoryIntegerId,
                        PageRequest.of(offset, limit, Sort.by("internalId"))), executor)
                .<List<Group>>thenApply(groupDbs -> fillAttributes(tenantId, groupDbs))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Groups of the tenant matching all AND conditions and at least one OR condition. Keys
     * roleName and roleDisplayName filter on assigned roles, key roles with operator empty or
     * not_empty on having roles at all, any other key on the group's own fields. offset is the
     * page number (counted from 0) and limit the page size; sortField defaults to the group name.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public <T extends Group> CompletableFuture<Page<T>> getAllByFilterConditions(String tenant,
            @Nullable FilterGroup filterGroup, @Nullable String sortField, @Nullable String sortOrder, int offset, int limit) {
        Specification<GroupDb> specification = Specification.where(GroupSpecification.hasTenant(tenant))
                .and((root, query, criteriaBuilder) -> {
                    // Role joins can yield a group once per matching role.
                    query.distinct(true);
                    return null;
                });
        if (filterGroup != null) {
            List<FilterCondition> andConditions = Optional.ofNullable(filterGroup.getAnd()).orElse(Collections.emptyList());
            for (FilterCondition condition : andConditions) {
                specification = specification.and(toSpecification(tenant, condition));
            }
            List<FilterCondition> orConditions = Optional.ofNullable(filterGroup.getOr()).orElse(Collections.emptyList());
            if (!orConditions.isEmpty()) {
                Specification<GroupDb> anyOf = null;
                for (FilterCondition condition : orConditions) {
                    anyOf = anyOf == null ? Specification.where(toSpecification(tenant, condition))
                            : anyOf.or(toSpecification(tenant, condition));
                }
                specification = specification.and(anyOf);
            }
        }
        Sort sort = Sort.by("desc".equalsIgnoreCase(sortOrder) ? Sort.Direction.DESC : Sort.Direction.ASC,
                toSortProperty(sortField));
        Specification<GroupDb> finalSpecification = specification;
        return CompletableFuture.supplyAsync(() -> {
                    Page<GroupDb> page = repository.findAll(finalSpecification, PageRequest.of(offset, limit, sort));
                    // fillAttributes sets the attributes on the same instances.
                    fillAttributes(tenant, page.getContent());
                    return page.map(groupDb -> (T) groupDb);
                }, executor)
                .exceptionally(this::convertAndThrow);
    }

    // ---- counts and lookups ----

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Boolean> hasGroups(String tenant, List<Integer> directoryIds) {
        if (directoryIds.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> Boolean.TRUE.equals(
                        readOnlyRepository.existsByTenantIdAndDirectoryInternalIdIn(tenant, directoryIds)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId) {
        return CompletableFuture.supplyAsync(() -> readOnlyRepository
                        .countAllByTenantIdAndDirectoryInternalId(tenantId, directoryInternalId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
            Integer directoryInternalId, ProvisioningStatus provisioningStatus) {
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.countAllByTenantIdAndDirectoryInternalIdAndProvisioningStatus(
                        tenantId, directoryInternalId, provisioningStatus), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Distinct group domains of the directory, lower-cased.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer directoryInternalId) {
        return CompletableFuture.supplyAsync(() -> repository.getDomainsByTenantIdAndDirectoryId(directoryInternalId, tenantId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<SimplifiedEntityInfo>> findSimplifiedGroupInfoByIds(String tenant, Set<Long> groupIds) {
        return CompletableFuture.supplyAsync(() -> inBatches(groupIds, batch -> readOnlyRepository
                        .findSimplifiedGroupInfoByIds(tenant, new HashSet<>(batch))), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<AttributeDefinition>> findAllAttributeDefinitions(String tenant) {
        return CompletableFuture.supplyAsync(() -> readOnlyAttributeDefinitions(tenant), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Keyed by the value of the given attribute. displayName, externalId and id are read from the
     * group's own columns; any other attribute from the stored group attributes of its definition.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Map<String, Group>> findGroupsToProcessByAttributeDefinition(String tenant,
            AttributeDefinition attributeDefinition, Set<String> externalIds) {
        if (externalIds.isEmpty()) {
            return CompletableFuture.completedFuture(new HashMap<>());
        }
        final String attributeName = attributeDefinition.getScimAttributeName();
        return CompletableFuture.<Map<String, Group>>supplyAsync(() -> {
            Map<String, GroupDb> groupsByValue = new LinkedHashMap<>();
            if (isAttribute(attributeName, "displayName")) {
                inBatches(externalIds, batch -> readOnlyRepository.findByTenantIdAndNameIn(tenant, new HashSet<>(batch)))
                        .forEach(match -> groupsByValue.putIfAbsent(match.getAttributeValue(), match.getGroupDb()));
            } else if (isAttribute(attributeName, "externalId")) {
                inBatches(externalIds, batch -> readOnlyRepository.findByTenantIdAndExternalIdIn(tenant, new HashSet<>(batch)))
                        .forEach(match -> groupsByValue.putIfAbsent(match.getAttributeValue(), match.getGroupDb()));
            } else if (isAttribute(attributeName, GroupSpecification.ID)) {
                Map<UUID, String> valueById = new HashMap<>();
                externalIds.forEach(value -> Optional.ofNullable(toUuidOrNull(value)).ifPresent(id -> valueById.putIfAbsent(id, value)));
                inBatches(valueById.keySet(), batch -> repository.findAll(Specification.where(GroupSpecification.hasTenant(tenant))
                        .and(GroupSpecification.hasGroupIdIn(batch))))
                        .forEach(groupDb -> groupsByValue.putIfAbsent(valueById.get(groupDb.getId()), groupDb));
            } else {
                Map<Long, String> valueByGroupId = new HashMap<>();
                inBatches(externalIds, batch -> attributeReadOnlyRepository.findAllByAttributeDefinitionIdAndValueIn(
                        attributeDefinition.getInternalId(), new HashSet<>(batch)))
                        .forEach(match -> valueByGroupId.putIfAbsent(match.getGroupId(), match.getValue()));
                inBatches(valueByGroupId.keySet(), batch -> readOnlyRepository.findByTenantIdAndInternalIdIn(tenant, new HashSet<>(batch)))
                        .forEach(groupDb -> groupsByValue.putIfAbsent(valueByGroupId.get(groupDb.getInternalId()), groupDb));
            }
            // fillAttributes sets the attributes on the same instances.
            fillAttributes(tenant, new HashSet<>(groupsByValue.values()));
            return new LinkedHashMap<>(groupsByValue);
        }, executor).exceptionally(this::convertAndThrow);
    }

    // ---- members ----

    /**
     * One entry per user UUID of the tenant and directory that was asked for: the user's internal
     * id and name, with the group internal id set only if the user is already a member of groupId.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Map<UUID, GroupMember>> getGroupMemberInternalIds(String tenant, Integer directoryId,
            @Nullable Long groupId, List<UUID> userExternalIds) {
        return CompletableFuture.supplyAsync(() -> inBatches(userExternalIds, batch -> membershipRepository
                        .lookupUserInternalIdAndMembershipByUuids(tenant, directoryId, groupId, batch))
                        .stream()
                        .collect(Collectors.toMap(GroupMember::getMemberId, Function.identity(),
                                // A member row wins over a non-member row of the same user.
                                (first, second) -> first.getGroupInternalId() != null ? first : second)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<GroupMember>> getGroupMembers(String tenant, Long groupId) {
        return CompletableFuture.supplyAsync(() -> customReadOnlyRepository.findMembersForGroup(tenant, groupId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Groups without members have no entry in the result.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Map<Long, List<GroupMember>>> getGroupMembers(String tenant, Set<Long> groupIds) {
        return CompletableFuture.supplyAsync(() -> inBatches(groupIds, batch -> membershipReadOnlyRepository
                        .findMembersByTenantIdAndGroupIds(tenant, new HashSet<>(batch)))
                        .stream()
                        .collect(Collectors.groupingBy(GroupMember::getGroupInternalId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Group external id to the external ids of its members. A null user list reads all members of
     * the groups; otherwise only the listed users are looked at. Groups without a matching member
     * have no entry.
     */
    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Map<String, List<String>>> getMembersExternalIdByExternalId(String tenantName,
            List<String> groupExternalIds, @Nullable List<String> userExternalIds) {
        return CompletableFuture.supplyAsync(() -> inBatches(groupExternalIds, groupBatch -> userExternalIds == null
                        ? membershipReadOnlyRepository.getMembersExternalIdByExternalId(tenantName, groupBatch)
                        : inBatches(userExternalIds, userBatch -> membershipReadOnlyRepository
                                .getMembersExternalIdByExternalIdFiltered(tenantName, groupBatch, userBatch)))
                        .stream()
                        .collect(Collectors.groupingBy(GroupMembershipReadOnlyRepository.MembershipExternalIds::getGroupExternalId,
                                Collectors.mapping(GroupMembershipReadOnlyRepository.MembershipExternalIds::getUserExternalId,
                                        Collectors.toList()))), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Adds every user of the tenant to the group (the ALL_USERS group) in one statement.
     */
    @Override
    public CompletableFuture<Void> fullAddAllUsersGroupMemberships(String tenantId, Long groupId) {
        return CompletableFuture.runAsync(() -> membershipRepository.fullAddAllUsersGroupMemberships(tenantId, groupId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Removes the given users from all their groups, writing a change event per removed
     * membership, and returns the internal ids of the groups they were removed from.
     */
    @Override
    public CompletableFuture<Set<Long>> deleteAllGroupMembershipByUserIdIn(String tenantId, List<Long> userIds) {
        return CompletableFuture.supplyAsync(() -> {
            Set<Long> groupIds = new HashSet<>();
            for (List<Long> batch : Iterables.partition(userIds, MAX_WHERE_IN_ITEMS)) {
                membershipRepository.findAllMembershipsByUserIdIn(tenantId, batch).stream()
                        .map(UserGroupMembershipDb::getGroupId)
                        .forEach(groupIds::add);
                membershipCustomRepository.deleteAllByTenantIdAndUserIdIn(tenantId, batch, false, true);
            }
            return groupIds;
        }, executor).exceptionally(this::convertAndThrow);
    }

    /**
     * Inserts the membership of the user in the group, both given by external id; nothing happens
     * if either is unknown or the membership exists.
     */
    @Override
    public CompletableFuture<Void> directInsertMembershipByExternalId(String tenantName, String groupExternalId,
            String userExternalId) {
        return CompletableFuture.runAsync(() -> membershipRepository
                        .directInsertMembershipByExternalId(tenantName, groupExternalId, userExternalId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> directDeleteMembershipByExternalId(String tenantName, String groupExternalId,
            String userExternalId) {
        return CompletableFuture.runAsync(() -> membershipRepository
                        .directDeleteMembershipByExternalId(tenantName, groupExternalId, userExternalId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Callers pass the members to remove first, then the members to add.
     */
    @Override
    public CompletableFuture<Void> updateMemberships(String tenant, Long groupId, Set<Long> memberIdsToRemove,
            Set<Long> memberIdsToAdd) {
        return CompletableFuture.runAsync(() -> customRepository.persistMemberships(tenant, groupId,
                        orEmpty(memberIdsToRemove), orEmpty(memberIdsToAdd)), executor)
                .exceptionally(this::convertAndThrow);
    }

    // ---- group writes ----

    /**
     * Inserts a new group with its attributes and the given members. A group that already has an
     * internal id must go through update.
     */
    @Override
    public CompletableFuture<Group> save(Group group, Set<Long> memberIds) {
        if (group.getInternalId() != null) {
            return CompletableFutures.failed(new IllegalArgumentException("Group being saved can not have internal id already present."));
        }
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        GroupDb groupDb = (GroupDb) group.withCreatedDate(now).withLastModifiedDate(now);
        return CompletableFuture.supplyAsync(() -> customRepository.persist(groupDb, Collections.emptyList(),
                        toAttributeDbs(null, groupDb.getAttributes()), Collections.emptySet(), orEmpty(memberIds)), executor)
                .thenApply(savedGroup -> carryTransientFields(groupDb, savedGroup))
                .exceptionally(this::convertUniquenessAndThrow);
    }

    /**
     * Updates the group row and its attributes and changes its members, in one transaction.
     * Callers pass the members to remove first, then the members to add. A null attribute list
     * leaves the stored attributes as they are; a list replaces them (only changed rows are
     * written).
     */
    @Override
    public CompletableFuture<Group> update(Group group, Set<Long> memberIdsToRemove, Set<Long> memberIdsToAdd) {
        if (group.getInternalId() == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Group being updated can not have internal id absent."));
        }
        GroupDb groupDb = (GroupDb) group.withLastModifiedDate(LocalDateTime.now(Clock.systemUTC()));
        return CompletableFuture.supplyAsync(() -> {
                    List<Long> attributesToDelete = Collections.emptyList();
                    List<GroupAttributeDb> attributesToUpsert = Collections.emptyList();
                    if (groupDb.getAttributes() != null) {
                        Pair<List<GroupAttributeDb>, List<GroupAttributeDb>> diff = getDiffOfEntityLists(
                                GroupAttributeDb.ENTITY_MATCH_FUNCTION,
                                toAttributeDbs(groupDb.getInternalId(), groupDb.getAttributes()),
                                attributeRepository.findByGroupId(groupDb.getInternalId()),
                                GroupAttributeDb.ENTITY_EQUALITY_FUNCTION);
                        attributesToUpsert = diff.getLeft();
                        attributesToDelete = diff.getRight().stream().map(GroupAttributeDb::getInternalId).toList();
                    }
                    return customRepository.persist(groupDb, attributesToDelete, attributesToUpsert,
                            orEmpty(memberIdsToRemove), orEmpty(memberIdsToAdd));
                }, executor)
                .thenApply(savedGroup -> carryTransientFields(groupDb, savedGroup))
                .exceptionally(this::convertUniquenessAndThrow);
    }

    /**
     * Removes the group with its attributes and memberships. The first flag tells that the group
     * goes because its parent (tenant or directory) goes; the second makes it a soft delete, which
     * writes change events for the group and its memberships and a tombstone keeping its UUID.
     */
    @Override
    public CompletableFuture<Void> delete(Group group, boolean parentDeleted, boolean softDelete) {
        return CompletableFuture.runAsync(() -> customRepository.delete((GroupDb) group, parentDeleted, softDelete), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Bulk form of delete for one page of groups. Callers pass the soft-delete flag first, then
     * the parent-deleted flag.
     */
    @Override
    public CompletableFuture<Void> deleteGroupsPage(String tenant, List<Group> groups, boolean softDelete,
            boolean parentDeleted) {
        if (groups.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        List<GroupDb> groupDbs = groups.stream().map(GroupDb.class::cast).collect(Collectors.toList());
        return CompletableFuture.runAsync(() -> customRepository.deleteGroups(groupDbs, tenant, softDelete, parentDeleted), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Sets the status on every group of the directory except the one named groupName (callers
     * pass "ALL_USERS").
     */
    @Override
    public CompletableFuture<Void> updateProvisioningStatuses(String tenantId, Integer directoryInternalId,
            ProvisioningStatus desiredProvisioningStatus, String groupName) {
        return CompletableFuture.runAsync(() -> repository.updateProvisioningStatuses(tenantId, directoryInternalId,
                        desiredProvisioningStatus, groupName), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> updateDirectoryInternalIdAndProvisioningStatuses(String tenantId, String domain,
            Integer directoryId, ProvisioningStatus desiredProvisioningStatus) {
        return CompletableFuture.runAsync(() -> repository.updateDirectoryInternalIdAndProvisioningStatuses(tenantId, domain,
                        directoryId, desiredProvisioningStatus), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> updateStatusForAllGroupsWithIdsIn(String tenantId, List<Long> groupIds, Boolean active) {
        return CompletableFuture.runAsync(() -> Iterables.partition(groupIds, MAX_WHERE_IN_ITEMS)
                        .forEach(batch -> repository.updateStatusForAllGroupsWithIdsIn(tenantId, batch, active)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A null type clears the type of the groups.
     */
    @Override
    public CompletableFuture<Void> updateTypeForAllGroupsWithTenantAndInternalDirectoryId(String tenantId,
            List<Long> groupIds, @Nullable GroupType groupType) {
        return CompletableFuture.runAsync(() -> Iterables.partition(groupIds, MAX_WHERE_IN_ITEMS)
                        .forEach(batch -> repository.updateTypeForAllGroupsWithTenantAndInternalDirectoryId(tenantId, batch, groupType)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Callers pass the selected domains, the new status, a map of external id to group name and
     * the directory internal id. Groups of those domains still MIGRATING in the directory whose
     * name matches (bare or as name@domain) take the external id and the new status, unless the
     * external id is already used in the directory.
     */
    @Override
    public CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId,
            List<String> domains, ProvisioningStatus desiredProvisioningStatus, Map<String, String> externalIdToGroupName,
            Integer migrationDirId) {
        if (externalIdToGroupName.isEmpty() || domains.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return CompletableFuture.runAsync(() -> Iterables.partition(externalIdToGroupName.entrySet(), MAX_WHERE_IN_ITEMS)
                        .forEach(batch -> repository.bulkUpdateGroupsWithExternalIdAndProvisioningStatus(tenantId, domains,
                                batch.stream().map(Map.Entry::getValue).toArray(String[]::new),
                                batch.stream().map(Map.Entry::getKey).toArray(String[]::new),
                                desiredProvisioningStatus.name(), INITIAL_PROVISIONING_STATUS.name(), migrationDirId)), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Callers pass the external ids of the groups (the last list): those of the directory still
     * MIGRATING take the given status.
     */
    @Override
    public CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId, Integer directoryId,
            ProvisioningStatus provisioningStatusSource, List<String> externalIds) {
        return CompletableFuture.runAsync(() -> Iterables.partition(externalIds, MAX_WHERE_IN_ITEMS)
                        .forEach(batch -> repository.updateGroupsWithProvisioningStatus(tenantId, directoryId,
                                provisioningStatusSource, batch, INITIAL_PROVISIONING_STATUS)), executor)
                .exceptionally(this::convertAndThrow);
    }

    // ---- helpers ----

    private CompletableFuture<Optional<Group>> readOne(String tenantId, java.util.function.Supplier<Optional<GroupDb>> query) {
        return CompletableFuture.supplyAsync(() -> query.get()
                        .map(groupDb -> fillAttributes(tenantId, List.of(groupDb)).get(0)), executor)
                .exceptionally(this::convertAndThrow);
    }

    private CompletableFuture<List<Group>> readMany(String tenantId, java.util.function.Supplier<? extends Collection<GroupDb>> query) {
        return CompletableFuture.supplyAsync(() -> fillAttributes(tenantId, query.get()), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Runs the query once per batch of at most MAX_WHERE_IN_ITEMS values; no values, no query.
     */
    private <V, R> List<R> inBatches(Collection<V> values, Function<List<V>, ? extends Collection<R>> query) {
        List<R> results = new ArrayList<>();
        for (List<V> batch : Iterables.partition(values, MAX_WHERE_IN_ITEMS)) {
            results.addAll(query.apply(batch));
        }
        return results;
    }

    private List<AttributeDefinition> readOnlyAttributeDefinitions(String tenantId) {
        return new ArrayList<>(attributeDefinitionReadOnlyRepository.findByTenantIdAndResourceType(tenantId, ResourceType.GROUP));
    }

    /**
     * Sets on each group its stored attributes, each with its attribute definition. Rows whose
     * definition is not a group definition of the tenant are left out.
     */
    private List<Group> fillAttributes(String tenantId, Collection<GroupDb> groupDbs) {
        if (groupDbs.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Integer, AttributeDefinition> definitions = readOnlyAttributeDefinitions(tenantId).stream()
                .collect(Collectors.toMap(AttributeDefinition::getInternalId, Function.identity(), (first, second) -> first));
        Map<Long, List<GroupAttributeDb>> attributesByGroup = inBatches(
                groupDbs.stream().map(GroupDb::getInternalId).distinct().toList(), attributeReadOnlyRepository::findByGroupIdIn)
                .stream().collect(Collectors.groupingBy(GroupAttributeDb::getGroupId));
        List<Group> groups = new ArrayList<>(groupDbs.size());
        for (GroupDb groupDb : groupDbs) {
            groupDb.setAttributes(attributesByGroup.getOrDefault(groupDb.getInternalId(), Collections.emptyList()).stream()
                    .filter(attributeDb -> definitions.containsKey(attributeDb.getAttributeDefinitionId()))
                    .map(attributeDb -> new GroupAttribute(definitions.get(attributeDb.getAttributeDefinitionId()), attributeDb.getValue()))
                    .collect(Collectors.toCollection(ArrayList::new)));
            groups.add(groupDb);
        }
        return groups;
    }

    private List<GroupAttributeDb> toAttributeDbs(@Nullable Long groupInternalId, @Nullable List<GroupAttribute> attributes) {
        return Optional.ofNullable(attributes).orElse(Collections.emptyList()).stream()
                .map(attribute -> new GroupAttributeDb(groupInternalId,
                        attribute.getAttributeDefinition().getInternalId(), attribute.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The repository may hand back another instance than the one given (a merge), which lacks the
     * transient fields; they are carried over from the group that was written.
     */
    private Group carryTransientFields(GroupDb written, GroupDb saved) {
        if (saved != written) {
            saved.setAttributes(written.getAttributes());
            saved.setDirectoryId(written.getDirectoryId());
            saved.setDomainDefaulted(written.isDomainDefaulted());
            written.getMembers().ifPresent(saved::setMembers);
        }
        return saved;
    }

    /**
     * A unique-constraint violation on the external id or on the name becomes the group
     * uniqueness exception the group service turns into GroupAlreadyExistsException. The group's
     * own id ("..._id_key") is checked before name and domain, so a group posted again with its id
     * clashes there first and is reported as a name clash.
     */
    private Group convertUniquenessAndThrow(Throwable failure) {
        Throwable cleansed = ExceptionUtils.cleanseTop(failure);
        if (cleansed instanceof DataIntegrityViolationException) {
            String constraintName = StringUtils.lowerCase(constraintName(cleansed));
            if (StringUtils.contains(constraintName, "externalid")) {
                throw new GroupExternalIdUniquenessException(cleansed);
            }
            if (StringUtils.contains(constraintName, "name") || StringUtils.endsWith(constraintName, "_id_key")) {
                throw new GroupNameAndDomainUniquenessException(cleansed);
            }
        }
        return convertAndThrow(failure);
    }

    @Nullable
    private static String constraintName(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof org.hibernate.exception.ConstraintViolationException violation) {
                return violation.getConstraintName();
            }
        }
        return null;
    }

    private Specification<GroupDb> toSpecification(String tenantId, FilterCondition condition) {
        if (GroupSpecification.ROLE_FIELDS_MAP.containsKey(condition.getKey())) {
            return GroupSpecification.hasRoleFilterCondition(condition);
        }
        if ("roles".equalsIgnoreCase(condition.getKey())) {
            return GroupSpecification.hasFilterRoles(condition);
        }
        return GroupSpecification.hasAttributeFilterCondition(condition, tenantId);
    }

    private static String toSortProperty(@Nullable String sortField) {
        if (StringUtils.isBlank(sortField) || "displayName".equalsIgnoreCase(sortField) || "groupName".equalsIgnoreCase(sortField)) {
            return DEFAULT_SORT_PROPERTY;
        }
        return "groupId".equalsIgnoreCase(sortField) ? GroupSpecification.ID : sortField;
    }

    /**
     * True for the attribute name itself or a schema-qualified form of it ("...:Group:displayName").
     */
    private static boolean isAttribute(String scimAttributeName, String attribute) {
        return attribute.equalsIgnoreCase(scimAttributeName) || StringUtils.endsWithIgnoreCase(scimAttributeName, ":" + attribute);
    }

    @Nullable
    private UUID toUuidOrNull(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            log.debug("Skipping group lookup value {}: not a UUID", value);
            return null;
        }
    }

    private static <T> Set<T> orEmpty(@Nullable Set<T> values) {
        return values == null ? Collections.emptySet() : values;
    }
}
