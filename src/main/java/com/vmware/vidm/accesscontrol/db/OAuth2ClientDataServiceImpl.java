package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.OAuth2ClientDataService;
import com.vmware.vidm.accesscontrol.db.entity.AdditionalClaimDb;
import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientRoleAssignmentAssignmentListDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientCustomRepository;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientRepository;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientRoleAssignmentListRepository;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientRoleAssignmentListSpecification;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Data access runs on the "dbOperationsExecutor" pool and returns CompletableFutures. Most chains
 * send failures through convertAndThrow.
 */
@Nonnull
@Service
public class OAuth2ClientDataServiceImpl extends AbstractDataServiceImpl implements OAuth2ClientDataService {
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientDataServiceImpl.class);

    //Flag to indicate whether to filter internal clients or not
    private static final boolean FILTER_INTERNAL = false;

    @Autowired
    private OAuth2ClientRepository oAuth2ClientRepository;

    @Autowired
    private OAuth2ClientCustomRepository oAuth2ClientCustomRepository;

    @Autowired
    private OAuth2ClientRoleAssignmentListRepository oAuth2ClientRoleAssignmentListRepository;

    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    private static final PageUtils<OAuth2ClientRoleAssignmentList> PAGE_UTILS = new PageUtils<>();

    private static final Sort.Order ORDER = new Sort.Order(Sort.Direction.ASC, "clientId").ignoreCase();
    private static final Sort SORT_BY_CLIENT_ID_ASC = Sort.by(ORDER);
    /**
     * Page 0 with size Integer.MAX_VALUE serves as the "no paging" request. It still sorts by
     * clientId, ignoring case.
     */
    private static final PageRequest ALL_VALUES = PageRequest.of(0, Integer.MAX_VALUE, SORT_BY_CLIENT_ID_ASC);
    private static final PageUtils<OAuth2Client> OAUTH2_CLIENT_PAGE_UTILS = new PageUtils<>();
    private static final PageUtils<String> STRING_PAGE_UTILS = new PageUtils<>();

    /**
     * Filterable keys come from the entity field names by reflection, including inherited fields.
     * Adding or renaming a field on these entities changes which filter keys are accepted, with no
     * change here.
     */
    private static final List<Field> CLIENT_FIELDS =
            FieldUtils.getAllFieldsList(OAuth2ClientRoleAssignmentAssignmentListDb.class);
    private static final List<Field> ROLE_ASSIGNMENT_FIELDS =
            FieldUtils.getAllFieldsList(ClientRoleAssignmentDb.class);
    private static final List<Field> ROLE_FIELDS = FieldUtils.getAllFieldsList(RoleDb.class);

    private static final Set<String> CLIENT_FIELDS_SET = CLIENT_FIELDS.stream()
            .map(Field::getName)
            .collect(Collectors.toSet());

    private static final Set<String> ROLE_ASSIGNMENT_FIELDS_SET = ROLE_ASSIGNMENT_FIELDS.stream()
            .map(Field::getName)
            .collect(Collectors.toSet());

    private static final Set<String> ROLE_FIELDS_SET = ROLE_FIELDS.stream()
            .map(Field::getName)
            .collect(Collectors.toSet());
    /**
     * "roles" is checked before the reflected field names, so it always selects the roles filter.
     */
    private static final String ROLES_KEY = "roles";
    /**
     * This key is accepted as a role filter in addition to the RoleDb field names found by
     * reflection.
     */
    private static final String ROLE_DISPLAY_NAME_FIELD = "roleDisplayName";
    private static final String DESC = "desc";
    /**
     * This field is the tie-breaker in every sort built by createPageRequest. Sorting by it alone
     * adds no secondary order.
     */
    private static final String FIELD_CLIENT_UUID = "uuid";

    /**
     * The factories return the DB entity types, so objects built through them pass
     * asOAuth2ClientDb on create and update.
     */
    public OAuth2Client anOAuth2Client() {
        return new OAuth2ClientDb();
    }

    @Override
    public AdditionalClaim anAdditionalClaim() {
        return new AdditionalClaimDb();
    }

    /**
     * Assigns a new UUID, the last secret rotation time and the created date to the client before saving it.
     */
    public CompletableFuture<OAuth2Client> createOAuth2Client(OAuth2Client oAuth2Client) {
        log.debug("Trying to create OAuth2Client with id:{} and tenantId:{}", oAuth2Client.getClientId(),
                oAuth2Client.getTenantId());
        return CompletableFuture.supplyAsync(
            () ->
            {
                // The UUID, the UTC secret-rotation time and the created date are set before the
                // type check. The result of this chain must be an OAuth2ClientDb, or the save
                // fails with IllegalArgumentException inside the future.
                OAuth2ClientDb clientToSave = asOAuth2ClientDb(oAuth2Client
                        .withUuid(UUID.randomUUID())
                        .withLastSecretRotatedAt(LocalDateTime.now(Clock.systemUTC()))
                        .withCreatedDate());
                return oAuth2ClientCustomRepository.saveOAuth2ClientWithRuleSets(clientToSave);
            }, executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(client -> {
                    // This logs the id and tenant of the argument, not of the saved client
                    // returned by the repository.
                    log.debug("Successfully created OAuth2Client:{}, tenant:{}",
                            oAuth2Client.getClientId(), oAuth2Client.getTenantId());
                    return client;
                });
    }

    /**
     * Updates the given client only if a client with its UUID exists for its tenant.
     */
    public CompletableFuture<OAuth2Client> updateOAuth2Client(OAuth2Client oAuth2Client) {
        // Existence is checked by tenant and UUID together, so a UUID that belongs to another
        // tenant counts as missing and nothing is updated.
        return getOAuth2ClientByUUID(oAuth2Client.getTenantId(), oAuth2Client.getUuid())
            .<OAuth2Client>thenApplyAsync(
                clientFetched -> {
                    if(clientFetched.isPresent()) {
                        // The modified date is stamped only on this path, after the client is
                        // known to exist.
                        return oAuth2ClientCustomRepository.updateOauth2ClientWithRuleSets(
                                (OAuth2ClientDb) asOAuth2ClientDb(oAuth2Client).withModifiedDate());
                    }
                    // Not-found is reported by clientId, even though the lookup used the UUID.
                    throw OAuth2ClientNotFoundException.forClientId(oAuth2Client.getClientId());
                }, executor)
            .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Long> countDynamicClientsForTemplate(String tenantId, Integer templateAppProductId) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.countByTenantIdAndOauth2AppTemplateId(tenantId, templateAppProductId),
                executor);
    }

    public CompletableFuture<Page<OAuth2Client>> getAllClients(Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        // No tenant restriction is applied, so this pages over clients of all tenants.
        return CompletableFuture.supplyAsync(() -> oAuth2ClientRepository.findAll(pageRequest), executor)
            .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
            .exceptionally(this::convertAndThrow);
    }

    /**
     * Provides clients of the given client type within the tenant.
     *
     * @param clientType client type name to be looked for.
     * @param tenantId tenant name to be looked for.
     * @param pageInfo pagination info.
     */
    public CompletableFuture<Page<OAuth2Client>> getClientsByClientTypeAndTenantId(String clientType, String tenantId,
                                                                                   Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByClientTypeAndTenantId(clientType, tenantId, pageRequest),
                executor)
                .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Provides all clients based on tenant id, whether internal or linked to template.
     */
    public CompletableFuture<Page<OAuth2Client>> getAllClientsByTenantId(String tenantId, Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantId(tenantId, pageRequest),
                executor)
                .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Provides clients based on the search criteria, which are not internal and not linked to templates
     * when filterInternal is true, else provides all clients (internal + external) not linked to templates.
     */
    public CompletableFuture<Page<OAuth2Client>> getStaticClientsForOrg(String tenantId, boolean filterInternal,
                                                                 String searchTerm, Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        if (filterInternal) {
            // Only non-internal clients without a template are returned here, with searchTerm
            // matched against display name or client id, ignoring case.
            return CompletableFuture.supplyAsync(
                    () -> oAuth2ClientRepository
                            .findByTenantIdAndIsInternalAndOauth2AppTemplateIdIsNullAndDisplayNameOrClientIdLikeIgnoreCase(
                                    tenantId, false, searchTerm, pageRequest),
                    executor)
                    .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                    .exceptionally(this::convertAndThrow);
        } else {
            // This branch returns every client of the tenant that has no template, internal or
            // not. searchTerm is not applied here.
            return CompletableFuture.supplyAsync(
                    () -> oAuth2ClientRepository.findByTenantIdAndOauth2AppTemplateIdIsNull(tenantId, pageRequest),
                    executor)
                    .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                    .exceptionally(this::convertAndThrow);
        }
    }

    @Override
    public CompletableFuture<OAuth2Client> updateOAuth2ClientRetirePrimarySecretAndDelete(OAuth2Client client) {
        return CompletableFuture.<OAuth2Client>supplyAsync(
                () -> oAuth2ClientCustomRepository.updateOAuth2ClientRetirePrimarySecretAndDelete(client), executor)
                    .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUserDeviceIds(String tenantId, List<String> userDeviceIds) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndUserDeviceIdIn(tenantId, userDeviceIds), executor)
                    .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByClientIds(String tenantId, List<String> clientIds) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndClientIdIn(tenantId, clientIds), executor)
                    .exceptionally(this::convertAndThrow);
    }

    public CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByUUID(final String tenantId, final UUID id) {
        return CompletableFuture.supplyAsync(
            () -> oAuth2ClientRepository.findByTenantIdAndUuid(tenantId, id), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    public CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByUUID(final UUID id) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByUuid(id), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    public CompletableFuture<List<String>> getOAuth2ClientIdsByUUIDs(final String tenantId, List<UUID> ids) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findClientIdsByTenantIdAndUuids(tenantId, ids), executor)
                .exceptionally(this::convertAndThrow);
    }

    public CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByClientId(
        final String tenantId,
        final String clientId) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndClientId(tenantId, clientId), executor)
            .exceptionally(this::convertAndThrow)
            .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientByDeviceId(String tenantId,
            String userDeviceId, Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndUserDeviceId(tenantId, userDeviceId, pageRequest),
                executor)
                .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsByFingerprintNetworkRange(String tenantId,
                                                                                           UUID fingerprintNetworkRange,
                                                                                           PageInfo pageInfo) {
        // PageInfo is required here. A null pageInfo throws on the calling thread before any
        // future is created.
        PageRequest pageRequest = PageRequest.of(pageInfo.getStartIndex() - 1, pageInfo.getPageSize(), SORT_BY_CLIENT_ID_ASC);
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndFingerprintNetworkRange(tenantId, fingerprintNetworkRange, pageRequest),
                executor)
                .thenApply(OAUTH2_CLIENT_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByMigratedActivationTokenId(String tenantId, Integer migratedActivationTokenId) {
        return CompletableFuture.supplyAsync(
                        () -> oAuth2ClientRepository.findByTenantIdAndMigratedActivationTokenId(tenantId, migratedActivationTokenId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUUIDs(String tenantId, List<UUID> ids) {
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findByTenantIdAndUuidIn(tenantId, ids), executor)
                .exceptionally(this::convertAndThrow);
    }

    public CompletableFuture<Void> deleteOAuth2Client(final OAuth2Client client) {
        // The entity deleted is the one fetched for this tenant, not the object passed in. A
        // client absent from the tenant fails with OAuth2ClientNotFoundException and nothing is
        // deleted.
        return getOAuth2ClientByUUID(client.getTenantId(), client.getUuid())
            .thenApply(oAuth2Client -> oAuth2Client.orElseThrow(
                    () -> OAuth2ClientNotFoundException.forOAuth2Client(client)))
            .thenAcceptAsync(oAuth2ClientFetched -> oAuth2ClientRepository.delete((OAuth2ClientDb) oAuth2ClientFetched), executor)
            .exceptionally(this::convertAndThrow);
    }

    public CompletableFuture<Void> deleteOAuth2Client(final String tenantId, final UUID clientUuid) {
        // As above, the delete is applied to the fetched entity. An unknown tenant/UUID pair
        // completes exceptionally with a not-found error.
        return getOAuth2ClientByUUID(tenantId, clientUuid)
            .thenApply(oAuth2Client -> oAuth2Client.orElseThrow(
                            () -> OAuth2ClientNotFoundException.forUuid(clientUuid)))
            .thenAcceptAsync(oAuth2ClientFetched -> oAuth2ClientRepository.delete((OAuth2ClientDb) oAuth2ClientFetched), executor)
            .exceptionally(this::convertAndThrow);
    }

    /**
     * Use with caution only for administrative purposes.
     */
    public CompletableFuture<List<String>> getAllTenantIds() {
        // Returns tenant ids across all tenants in one unpaged list.
        return CompletableFuture.supplyAsync(() -> oAuth2ClientRepository.findAllTenantIds(), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Use with caution only for administrative purposes.
     */
    public CompletableFuture<Page<String>> getAllTenantIdsContainingSearchString(String tenantSearchString,
                                                                                        Optional<PageInfo> pageInfo) {
        PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        return CompletableFuture.supplyAsync(
                () -> oAuth2ClientRepository.findAllTenantIdsContainingSearchString(tenantSearchString, pageRequest),
                executor)
                .thenApply(STRING_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIds(String tenantId, List<String> clientIds) {
        return CompletableFuture.supplyAsync(() -> oAuth2ClientRepository
                        .findUuidsByTenantIdAndClientIds(tenantId, clientIds), executor)
                        .exceptionally(this::convertAndThrow);
    }

    /**
     * Retrieves a list of UUIDs for OAuth2 clients matching any of the provided client ID patterns within a specified tenant.
     * This method constructs a query condition that includes all provided client ID patterns and executes the query.
     * <br /> Do not call this method in a loop, or else it will slow down performance due to multiple calls to db
     * <br /> For example
     *                  // Correct way to query UUIDs for multiple client patterns
     *                  List<String> clientPatterns = Arrays.asList("client-A", "client-B", "client-C");
     *                  CompletableFuture<List<UUID>> uuids = dataService.findUuidsByTenantIdAndClientIdPatterns("tenant123", clientPatterns);
     *
     *                  // Incorrect way: Looping through patterns (inefficient and not recommended)
     *                  for (String pattern : clientPatterns) {
     *                      CompletableFuture<List<UUID>> uuids = dataService.findUuidsByTenantIdAndClientIdPatterns("tenant123", Arrays.asList(pattern));
     *                      // Do something with the uuids
     *                  }
     *
     * @param tenantId The ID of the tenant whose OAuth2 clients are to be queried.
     * @param clientIdPatterns A list of patterns to match against client IDs. Each pattern is used to construct a LIKE query.
     * @return A CompletableFuture of a list of UUIDs for clients matching any of the provided patterns.
     *         The CompletableFuture completes with an empty list if no client IDs patterns are matched.
     */
    @Override
    public CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIdPatterns(String tenantId, List<String> clientIdPatterns) {
        return CompletableFuture.supplyAsync(() -> {
            // A null or empty pattern list returns an empty list without querying. This keeps an
            // OR of zero predicates out of the query.
            if (clientIdPatterns == null || clientIdPatterns.isEmpty()) {
                return Collections.<UUID>emptyList();
            }
            Specification<OAuth2ClientDb> specification = buildClientIdLikeSpecification(tenantId, clientIdPatterns);
            List<OAuth2ClientDb> clients = oAuth2ClientRepository.findAll(specification);
            return clients.stream()
                    .map(OAuth2ClientDb::getUuid)
                    .collect(Collectors.toList());
        }, executor).exceptionally(throwable -> {
            convertAndThrow(throwable);
            return Collections.emptyList();
        });
    }

    /**
     * Creates a specification for querying OAuth2ClientDb entities based on the tenant ID and a list of client ID patterns.
     * This specification combines conditions for each pattern using OR, ensuring entities matching any pattern are included.
     *
     * @param tenantId The ID of the tenant whose client IDs are being queried.
     * @param clientIdPatterns The list of client ID patterns to match.
     * @return A serializable specification for querying OAuth2ClientDb entities based on tenant ID and client ID patterns.
     * The specification ensures that only entities with matching tenant ID and any of the specified client ID patterns are returned.
     */
    private static Specification<OAuth2ClientDb> buildClientIdLikeSpecification(String tenantId, List<String> clientIdPatterns) {
        // The intersection cast makes the lambda implement Serializable as well as Specification.
        return (Specification<OAuth2ClientDb> & Serializable) (root, query, criteriaBuilder) -> {
            // predicate to match the tenant ID
            Predicate tenantPredicate = criteriaBuilder.equal(root.get("tenantId"), tenantId);

            // creating a list of predicates, one for each client ID pattern
            List<Predicate> patternPredicates = clientIdPatterns.stream()
                    .map(pattern -> criteriaBuilder.like(root.get("clientId"), String.format("%%%s%%", pattern)))
                    .collect(Collectors.toList());

            // combining all pattern predicates using OR
            Predicate patternPredicate = criteriaBuilder.or(patternPredicates.toArray(new Predicate[0]));

            // combining the tenant predicate with the combined pattern predicates using AND
            return criteriaBuilder.and(tenantPredicate, patternPredicate);
        };
    }

    /**
     * Only OAuth2ClientDb instances are accepted. Any other model type throws
     * IllegalArgumentException, and a null argument fails with NullPointerException on getClass().
     */
    private OAuth2ClientDb asOAuth2ClientDb(Object obj) {
        if(obj instanceof OAuth2ClientDb) {
            return (OAuth2ClientDb)obj;
        } else {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
    }

    private PageRequest getPageRequestOrDefault(Optional<PageInfo> pageInfo) {
        // With no PageInfo, ALL_VALUES returns every matching row in a single page sorted by
        // clientId. When PageInfo is given, startIndex 1 maps to page 0.
        return pageInfo.map(info -> PageRequest.of(info.getStartIndex() - 1, info.getPageSize(), SORT_BY_CLIENT_ID_ASC))
            .orElse(ALL_VALUES);
    }

    @Override
    public CompletableFuture<Page<OAuth2ClientRoleAssignmentList>> getAllOAuth2ClientsAndItsRoles(final FilterGroup filterGroup,
                                                                              final String tenantId,
                                                                              final String sortBy,
                                                                              final String sortOrder,
                                                                              final PageInfo pageInfo) {
        return CompletableFuture.supplyAsync(
            () -> PAGE_UTILS.convertToPage(oAuth2ClientRoleAssignmentListRepository.findAll(buildSpecification(filterGroup, tenantId),
                createPageRequest(pageInfo, sortBy, sortOrder))), executor)
            .exceptionally(this::convertAndThrow);
    }

    private Specification<OAuth2ClientRoleAssignmentAssignmentListDb> buildSpecification(final FilterGroup filterGroup,
                                                                                         final String tenantId) {
        // Every filter is AND-ed onto the tenant restriction, so no filter group can widen the
        // result beyond the tenant. The result takes the shape tenant AND a1 AND a2 AND (o1 OR
        // o2).
        Specification<OAuth2ClientRoleAssignmentAssignmentListDb> specification = OAuth2ClientRoleAssignmentListSpecification.hasTenant(tenantId);
        // Handle "AND" filter conditions
        if (filterGroup != null && !CollectionUtils.isEmpty(filterGroup.getAnd())) {
            List<FilterCondition> filterConditions = filterGroup.getAnd();
            for (FilterCondition condition : filterConditions) {
                specification = specification.and(getSpecificationMethod(condition));
            }
        }
        // Handle "OR" filter conditions
        if (filterGroup != null && !CollectionUtils.isEmpty(filterGroup.getOr())) {
            List<FilterCondition> filterConditions = filterGroup.getOr();
            // The first OR condition seeds the disjunction and the rest are OR-ed onto it. If the
            // first key maps to no specification, this stays null and the later OR conditions are
            // never added.
            Specification<OAuth2ClientRoleAssignmentAssignmentListDb> orSpecification =getSpecificationMethod(filterConditions.get(0));
            for (int i = 1; i < filterConditions.size(); i++) {
                if (orSpecification != null) {
                    orSpecification = orSpecification.or(getSpecificationMethod(filterConditions.get(i)));
                }
            }
            specification = specification.and(orSpecification);
        }

        return specification;
    }

    /**
     * Keys are matched in a fixed order: "roles", then client fields, then role-assignment fields,
     * then role fields. A name declared in more than one entity class goes to the first set that
     * holds it. A key found in none of them yields null.
     */
    private Specification<OAuth2ClientRoleAssignmentAssignmentListDb> getSpecificationMethod(final FilterCondition condition) {
        String key = condition.getKey();

        if (ROLES_KEY.equals(key)) {
            return OAuth2ClientRoleAssignmentListSpecification.hasFilterRoles(condition);
        } else if (CLIENT_FIELDS_SET.contains(key)) {
            return OAuth2ClientRoleAssignmentListSpecification.hasFilterCondition(condition);
        } else if (ROLE_ASSIGNMENT_FIELDS_SET.contains(key)) {
            return OAuth2ClientRoleAssignmentListSpecification.hasClientRoleAssignmentFilterCondition(condition);
        } else if (ROLE_FIELDS_SET.contains(key) || ROLE_DISPLAY_NAME_FIELD.equals(key)) {
            return OAuth2ClientRoleAssignmentListSpecification.hasRoleFilterCondition(condition);
        }

        return null;
    }

    /**
     * Creates a Pageable instance with specified page information and sorting criteria.
     *
     * This method configures a Pageable instance for query operations, incorporating specific
     * sorting based on the provided sort field and order. It ensures the primary sort is
     * on the field indicated by `sortBy` and maintains secondary sorting by UUID for consistency.
     *
     * @param pageInfo Contains the start index and page size for the query results.
     * @param sortBy The field to sort by (e.g., "clientId").
     * @param sortOrder The sort order ("asc" for ascending, "desc" for descending).
     * @return A Pageable instance with the specified page configuration and sorting.
     */
    private PageRequest createPageRequest(final PageInfo pageInfo, final String sortBy, final String sortOrder) {
        // When sortBy is not "uuid", UUID ascending is added as a secondary order whatever the
        // direction. This gives rows with equal sortBy values a fixed order, so consecutive pages
        // neither repeat nor skip rows.
        Sort sort;
        // If sorting by UUID, only consider UUID sorting
        if (FIELD_CLIENT_UUID.equals(sortBy)) {
            // The match on "desc" is exact and case-sensitive. "DESC", "Desc" or null all sort
            // ascending.
            if (DESC.equals(sortOrder)) {
                sort = Sort.by(Sort.Order.desc(sortBy));
            } else {
                sort = Sort.by(Sort.Order.asc(sortBy));
            }
        } else {
            // Sort by both the specified field and UUID
            if (DESC.equals(sortOrder)) {
                sort = Sort.by(
                        Sort.Order.desc(sortBy),
                        Sort.Order.asc(FIELD_CLIENT_UUID)
                );
            } else {
                sort = Sort.by(
                        Sort.Order.asc(sortBy),
                        Sort.Order.asc(FIELD_CLIENT_UUID)
                );
            }
        }
        // startIndex is taken as a 1-based page number, not a row offset. For example, startIndex
        // 3 with pageSize 20 gives page 2, covering rows 40 to 59. PageRequest rejects startIndex
        // below 1 and a page size below 1.
        return PageRequest.of(pageInfo.getStartIndex() - 1, pageInfo.getPageSize(), sort);
    }
}
