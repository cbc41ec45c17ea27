package com.vmware.vidm.accesscontrol.db;

import com.google.common.collect.Lists;
import com.vmware.vidm.accesscontrol.CustomRolesDataService;
import com.vmware.vidm.accesscontrol.db.entity.CustomRoleDb;
import com.vmware.vidm.accesscontrol.db.entity.CustomRoleId;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.db.repository.CustomRoleRepository;
import com.vmware.vidm.accesscontrol.db.repository.RoleRepository;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Nonnull
@TraceSubsegment
public class CustomRolesDataServiceImpl extends AbstractDataServiceImpl implements CustomRolesDataService {

    private static final Logger log = LoggerFactory.getLogger(CustomRolesDataServiceImpl.class);
    /**
     * Roles are sorted by roleName ascending, ignoring case.
     */
    private static final Sort.Order ORDER = new Sort.Order(Sort.Direction.ASC, "roleName").ignoreCase();
    private static final Sort SORT_BY_ROLE_ID_ASC = Sort.by(ORDER);
    /**
     * Page 0 with size Integer.MAX_VALUE is one page holding every match. It is used when no
     * PageInfo is given.
     */
    private static final PageRequest ALL_VALUES = PageRequest.of(0, Integer.MAX_VALUE, SORT_BY_ROLE_ID_ASC);
    private static final PageUtils<com.vmware.vidm.accesscontrol.model.Role> ROLES_PAGE_UTILS = new PageUtils<>();

    /**
     * getAllCustomRolesByTenantId lists only roles of this type.
     */
    public static final String INTERNAL_ROLE_TYPE = "VCF";

    private final RoleRepository roleRepository;
    private final CustomRoleRepository customRoleRepository;
    private final ContextPassingExecutor executor;

    public CustomRolesDataServiceImpl(
            final RoleRepository roleRepository,
            final CustomRoleRepository customRoleRepository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor
    ) {
        this.roleRepository = roleRepository;
        this.customRoleRepository = customRoleRepository;
        this.executor = executor;
    }

    /**
     * Create an empty instance of a Role object
     * 
     * @return an empty {@link com.vmware.vidm.accesscontrol.model.Role} object.
     */
    @Override
    public Role aRole() {
        return new RoleDb();
    }
    
    /**
     * Saves a custom role in the database
     * 
     * @param customRole the role that needs to be saved in the DB
     * @return the CompletableFuture that holds the created role
     */
    @Override
    @Transactional
    public CompletableFuture<Role> createCustomRole(final Role customRole) {
        // Each sub-role is looked up by name and type in the custom role's tenant and reused if
        // found, otherwise created. Every lookup and create is joined, so sub-roles are handled
        // one at a time in list order.
        log.debug("Trying to create custom role with name:{}, type: {} and tenantId:{}", customRole.getRoleName(), customRole.getRoleType(), customRole.getTenantId());
        final RoleDb customRoleToBeCreated = asCustomRoleDb(customRole);
        final List<Role> subRoles = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(customRoleToBeCreated.getSubRoleList())) {
            customRoleToBeCreated.getSubRoleList().forEach(subRole -> {
                Optional<Role> fetchedSubRole = 
                    Optional.ofNullable(roleRepository.findByRoleNameAndRoleTypeAndTenantId(subRole.getRoleName(), subRole.getRoleType(), customRole.getTenantId()));
                // Assumes a fetched role is a RoleDb; any other type fails this cast.
                RoleDb createdSubRole = (RoleDb) fetchedSubRole.orElseGet(() -> createRole(subRole).join());
                log.debug("Sub-role created successfully with name:{}, type: {} and tenantId:{}", createdSubRole.getRoleName(), createdSubRole.getRoleType(), createdSubRole.getTenantId());
                subRoles.add(createdSubRole);
            });
        }
        // The custom role is first inserted without sub-role links. The links to the now persisted
        // sub-roles are attached afterwards and written by the save below.
        customRoleToBeCreated.setSubRoleList(null);
        RoleDb createdCustomRole = (RoleDb) createRole(customRoleToBeCreated).join();
        log.debug("Custom role created successfully with name:{}, type: {} and tenantId:{}", createdCustomRole.getRoleName(), createdCustomRole.getRoleType(), createdCustomRole.getTenantId());
        createdCustomRole.setSubRoleList(subRoles);
        roleRepository.save(createdCustomRole);
        return CompletableFuture.completedFuture(createdCustomRole);
    }

    /**
     * Update a custom role existing in the database
     * 
     * @param customRole the role that needs to be updated in the DB
     * @return the CompletableFuture that holds the updated role
     */
    @Override
    @Transactional
    public CompletableFuture<Role> updateCustomRole(final Role customRole) {
        final RoleDb customRoleToBeUpdated = asCustomRoleDb(customRole);
        // Sub-roles with a null id are not persisted yet. They are replaced by the saved copies
        // that createRole returns, so the save links only rows that have ids.
        final List<RoleDb> nonExistingSubRoles = customRoleToBeUpdated.getSubRoles().stream().filter(subRole -> subRole.getId() == null).toList();
        customRoleToBeUpdated.getSubRoles().removeAll(nonExistingSubRoles);
        customRoleToBeUpdated.getSubRoles().addAll(nonExistingSubRoles
                                                    .stream()
                                                    .map(subRoleToBeCreated -> (RoleDb) createRole(subRoleToBeCreated).join())
                                                    .toList());
        // Flushing here makes constraint errors surface inside this call rather than at commit.
        roleRepository.saveAndFlush(customRoleToBeUpdated);
        return CompletableFuture.completedFuture(customRoleToBeUpdated);
    }

    /**
     * Get all the custom roles for a tenant
     * 
     * @param tenantId the tenant id for which the roles should be collected
     * @param pageInfo the pagination info for how to query across the roles
     * @return the CompletableFuture that holds the page of custom roles
     */
    @Override
    public CompletableFuture<Page<Role>> getAllCustomRolesByTenantId(final String tenantId, final Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        // The query runs on the dbOperationsExecutor, and failures are mapped through
        // convertAndThrow.
        return CompletableFuture.supplyAsync(
                    () -> roleRepository.findByTenantIdAndRoleTypeOrderByRoleNameAsc(tenantId, INTERNAL_ROLE_TYPE, pageRequest),
                executor)
                .thenApply(ROLES_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Get a custom role based on the name and the type within a particular tenant
     * 
     * @param roleName the role name that is being searched for
     * @param roleType the role type that is being searched for
     * @param tenantId the tenant id for which the role should be searched
     * @return the CompletableFuture that holds the found role, or an empty Optional if none matches
     */
    @Override
    public CompletableFuture<Optional<Role>> getCustomRoleByNameAndTypeInTenant(final String roleName, final String roleType, final String tenantId) {
        // The repository yields null when nothing matches, and this maps it to an empty Optional.
        return CompletableFuture.supplyAsync(() -> roleRepository.findByRoleNameAndRoleTypeAndTenantId(roleName, roleType, tenantId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    /**
     * Get a list of custom roles that match a list of role names and types
     * 
     * @param roles the list of {@link Role} that need to be queried
     * @param tenantId the unique id of the tenant that the roles are being searched for
     * @return the CompletableFuture that holds the list of matching roles
     */
    @Override
    public CompletableFuture<List<Role>> getCustomRolesByNamesAndTypesInTenant(final List<Role> roles, final String tenantId) {
        // A null or empty list returns an empty list without querying, so the OR below never has
        // zero terms.
        if (CollectionUtils.isEmpty(roles)) {
            return CompletableFuture.completedFuture(List.of());
        }

        // The filter is tenantId = t AND ((name, type) pair OR ...). Example: roles (A, x) and (B,
        // y) in tenant t match only rows of tenant t named A with type x, or named B with type y.
        Specification<RoleDb> specification = (Specification<RoleDb>) (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(criteriaBuilder.equal(root.get("tenantId"), tenantId));
            List<Predicate> orPredicates = new ArrayList<>();
            for (Role r : roles) {
                Predicate namePredicate = criteriaBuilder.equal(root.get("roleName"), r.getRoleName());
                Predicate typePredicate = criteriaBuilder.equal(root.get("roleType"), r.getRoleType());
                orPredicates.add(criteriaBuilder.and(namePredicate, typePredicate));
            }
            Predicate combinedOrPredicate = criteriaBuilder.or(orPredicates.toArray(new Predicate[0]));
            predicates.add(combinedOrPredicate);
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        return CompletableFuture.supplyAsync(() -> new ArrayList<>(roleRepository.findAll(specification)), executor);
    }

    /**
     * Deletes an existing custom role from the DB, together with its sub-roles that are not attached to other roles.
     * 
     * @param customRole the custom role that needs to be deleted
     * @return the CompletableFuture that holds the result of the finished delete operation
     */
    @Override
    @Transactional
    public CompletableFuture<Void> deleteCustomRole(final Role customRole) {
        RoleDb customRoleToBeDeleted = asCustomRoleDb(customRole);
        // The sub-role list of the in-memory entity is still read after the delete to collect the
        // ids.
        roleRepository.delete(customRoleToBeDeleted);
        final List<Long> subRoleIds = customRoleToBeDeleted.getSubRoleList().stream().map(Role::getId).collect(Collectors.toList());
        // Sub-role ids that still appear in custom-role links are kept. Example: sub-roles 1, 2
        // and 3 where 2 is still linked leaves 1 and 3 to delete.
        final List<Long> subRoleIdsAttachedToOtherRoles = customRoleRepository.findByCustomRoleIdSubRoleIdIn(subRoleIds)
                                                                    .stream()
                                                                    .map(CustomRoleDb::getCustomRoleId)
                                                                    .map(CustomRoleId::getSubRoleId)
                                                                    .collect(Collectors.toList());

        final Collection<Long> subRoleIdsNotAttachedToRoles = org.apache.commons.collections4.CollectionUtils.subtract(subRoleIds, subRoleIdsAttachedToOtherRoles);
        // The batch delete is skipped when every sub-role is still attached.
        if (CollectionUtils.isNotEmpty(subRoleIdsNotAttachedToRoles)) {
            roleRepository.deleteAllByIdInBatch(subRoleIdsNotAttachedToRoles);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Deletes custom roles from the database by their IDs.
     *
     * @param roleIds a set of role IDs that need to be deleted from the database
     * @return CompletableFuture. status of the finished delete operation
     */
    @Override
    @Transactional
    public CompletableFuture<Void> deleteCustomRolesByIds(final Set<Long> roleIds) {
        return CompletableFuture.runAsync(() -> roleRepository.deleteAllByIdInBatch(roleIds), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Stamps the created date, then saves and flushes on the calling thread, so the save joins the
     * caller's transaction. Callers join, so they block until the row is written. withCreatedDate
     * must yield a RoleDb, or an
     * IllegalArgumentException is raised.
     */
    private CompletableFuture<Role> createRole(final Role role) {
        return CompletableFuture.supplyAsync(() -> {
            RoleDb roleToSave = asCustomRoleDb(role.withCreatedDate());
            return roleRepository.saveAndFlush(roleToSave);
        }, Runnable::run)
        .exceptionally(this::convertAndThrow)
        .thenApply(createdCustomRole -> {
            log.debug("Successfully created role with name:{}, type: {} and tenantId:{}", createdCustomRole.getRoleName(), createdCustomRole.getRoleType(), createdCustomRole.getTenantId());
            return createdCustomRole;
        });
    }

    /**
     * Only RoleDb is accepted. Other Role types get an IllegalArgumentException, and a null
     * argument throws NullPointerException at getClass().
     */
    private RoleDb asCustomRoleDb(final Object obj) {
        if (!(obj instanceof RoleDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (RoleDb) obj;
    }

    /*
     * Builds a page request from the given page info, or falls back to a single page
     * holding all values when no page info is given.
     */
	private PageRequest getPageRequestOrDefault(final Optional<PageInfo> pageInfoOptional) {
            // Example: startIndex 3 with pageSize 20 becomes page 2, which holds rows 41 to 60.
            // startIndex 1 becomes page 0.
            return pageInfoOptional.map(pageInfo -> PageRequest.of(
                pageInfo.getStartIndex() - 1, // - 1 because the pagination starts from one instead of zero,
                pageInfo.getPageSize(),
                SORT_BY_ROLE_ID_ASC)
            )
            .orElse(ALL_VALUES);
	}
}
