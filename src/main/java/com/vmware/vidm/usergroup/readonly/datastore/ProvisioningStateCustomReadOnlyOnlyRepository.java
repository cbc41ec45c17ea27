/*
 * Pages through provisioning state records of one tenant, configuration and resource type, and
 * attaches to each the UUID of the user, group, directory or attribute alias row it points to. The
 * public paging method builds a JPQL string through prepareQueryString and its helpers, and binds
 * parameters in prepareQuery. It then runs the paged query for rows of state internal id, UUID
 * and, for memberships, a group UUID. Next it reloads the full entities by internal id through the
 * injected repository and copies each with its UUIDs. A second method lists user and group states
 * that have an error row and no desired hash but still a target id.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.annotation.Nullable;
import jakarta.persistence.TypedQuery;
import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@TraceSubsegment
@Transactional
@ParametersAreNonnullByDefault
public class ProvisioningStateCustomReadOnlyOnlyRepository extends AbstractReadOnlyEntityRepository {

    /**
     * Used only for the second step, which loads the full entities whose internal ids the page
     * query returned.
     */
    @Autowired
    private ProvisioningStateReadOnlyRepository provisioningStateReadOnlyRepository;

    /**
     * These entity names are spliced directly into the JPQL strings below, so each must match a
     * mapped entity name exactly.
     */
    private static final String USER_DB = "UserDb";
    private static final String GROUP_DB = "GroupDb";
    private static final String DIRECTORY_DB = "DirectoryDb";
    private static final String ATTRIBUTE_ALIAS_DB = "AttributeAliasDb";

    public List<ProvisioningStateDb> findByTenantIdAndConfigIdAndResourceType(
            String tenantId, Integer configId,
            ProvisioningResourceType resourceType,
            Optional<UUID> resourceId,
            Optional<UUID> userResourceId, Optional<UUID> groupResourceId,
            Pagination pagination) {
        TypedQuery<Object[]> query = prepareQuery(tenantId, configId, resourceType, resourceId, userResourceId, groupResourceId);
        // The pagination index is a 1-based row position, not a page number: index 1 with size 20
        // reads rows 0-19, and index 21 reads rows 20-39.
        query.setFirstResult(pagination.getIndex() - 1);
        query.setMaxResults(pagination.getSize());
        List<Object[]> resultList = query.getResultList();
        Map<Long, ResourceQueryInfo> resourceQueryInfoMap = new HashMap<>();
        // Rows are keyed by state internal id. A single-join row has two columns, so its one UUID
        // fills both the resource and user slots and the group slot stays null. A membership row
        // carries the group UUID in its third column. Because of the left joins, any UUID may be
        // null when no matching resource row exists.
        for (Object[] result : resultList) {
            resourceQueryInfoMap.put((Long) result[0],
                    new ResourceQueryInfo(
                            (UUID) result[1],
                            (UUID) result[1],
                            result.length == 3 ? (UUID) result[2] : null));
        }

        // The ORDER BY of the page query decides only which states fall in the page; the returned
        // list follows the order this lookup yields.
        List<ProvisioningStateDb> provisioningStateDbs =
                provisioningStateReadOnlyRepository.findAllByTenantIdAndInternalIdIn(tenantId, resourceQueryInfoMap.keySet());
        return provisioningStateDbs.stream().map(
                provisioningStateDb -> {
                    ResourceQueryInfo resourceQueryInfo = resourceQueryInfoMap.get(provisioningStateDb.getInternalId());
                    // Membership states are copied with the user and group UUIDs; every other type
                    // gets only the single resource UUID.
                    if (resourceType == ProvisioningResourceType.MEMBERSHIP) {
                        return new ProvisioningStateDb(provisioningStateDb,
                                resourceQueryInfo.userResourceId,
                                resourceQueryInfo.groupResourceId);
                    }
                    return new ProvisioningStateDb(provisioningStateDb, resourceQueryInfo.resourceId);
                }
        ).collect(Collectors.toList());
    }

    /**
     * Returns user and group states that have a last-error row, a null desired hash and a non-null
     * target id; the inner join drops states without an error row.
     */
    public List<ProvisioningStateDb> findFailedToDeletedUserAndGroupRecords(String tenantId, Integer configId) {
        String queryString =
                "select p from " +
                        "ProvisioningStateDb p inner join " +
                        "ProvisioningStateLastErrorDb pu " +
                        "on pu.provStateInternalId = p.internalId " +
                        "where p.tenantId = :tenantId and p.configId = :configId " +
                        "and p.desiredHash is null and p.resourceIdInTarget is not null " +
                        "and p.resourceType in ("
                        + ProvisioningResourceType.USER.ordinal() + ", "
                        + ProvisioningResourceType.GROUP.ordinal() + ") ";
        TypedQuery<ProvisioningStateDb> query = entityManager.createQuery(queryString, ProvisioningStateDb.class);
        query.setParameter("tenantId",  tenantId)
                .setParameter("configId", configId);
        return query.getResultList();
    }

    private TypedQuery<Object[]> prepareQuery(
            String tenantId, Integer configId,
            ProvisioningResourceType resourceType,
            Optional<UUID> resourceId,
            Optional<UUID> userResourceId, Optional<UUID> groupResourceId) {
        String queryString = prepareQueryString(resourceType, resourceId, userResourceId, groupResourceId);
        final TypedQuery<Object[]> query = entityManager.createQuery(queryString, Object[].class);
        // The string builders add a user, group or resource clause only when the matching Optional
        // is present, and this binding follows the same rule. If the two disagree, the query fails
        // on an unbound or unknown named parameter.
        query.setParameter("tenantId", tenantId)
                .setParameter("configId", configId)
                .setParameter("resourceType", resourceType);
        if (resourceType.equals(ProvisioningResourceType.MEMBERSHIP)) {
            userResourceId.ifPresent(uuid -> query.setParameter("userResourceId", uuid));
            groupResourceId.ifPresent(uuid -> query.setParameter("groupResourceId", uuid));
        } else {
            resourceId.ifPresent(uuid -> query.setParameter("resourceId", uuid));
        }
        return query;
    }

    private String prepareQueryString(ProvisioningResourceType resourceType, Optional<UUID> resourceId, Optional<UUID> userResourceId, Optional<UUID> groupResourceId) {
        // Any constant other than these five throws IllegalArgumentException before a query is
        // created.
        return switch (resourceType) {
            case USER -> prepareSingleJoinQuery(USER_DB, resourceId);
            case GROUP -> prepareSingleJoinQuery(GROUP_DB, resourceId);
            case DIRECTORY -> prepareSingleJoinQuery(DIRECTORY_DB, resourceId);
            case MEMBERSHIP -> prepareMembershipQuery(userResourceId, groupResourceId);
            case ATTRIBUTE_ALIAS -> prepareSingleJoinQuery(ATTRIBUTE_ALIAS_DB, resourceId);
            default -> throw new IllegalArgumentException("Unexpected enum constant: " + resourceType);
        };
    }

    private String prepareSingleJoinQuery(String tableName, Optional<UUID> resourceId) {
        // The left join keeps states whose referenced resource row is missing, giving a null u.id.
        String baseQueryString = "select p.internalId, u.id from ProvisioningStateDb p "
                                 + "left join " + tableName + " u "
                                 + "on p.resourceInternalId = u.internalId "
                                 + "where p.tenantId = :tenantId and p.configId = :configId and p.resourceType = :resourceType";
        return addResourceIdToQueryIfNeededAndOrderBy(baseQueryString, resourceId);
    }

    private String prepareMembershipQuery(Optional<UUID> userResourceId, Optional<UUID> groupResourceId) {
        // A membership state points to a user state and a group state. The query hops from each of
        // those to its user or group row to fetch both UUIDs.
        String baseQueryString = "select p.internalId, u.id, g.id from ProvisioningStateDb p "
                + "left join ProvisioningStateDb pu on pu.internalId = p.userProvStateInternalId "
                + "left join ProvisioningStateDb pg on pg.internalId = p.groupProvStateInternalId "
                + "left join " + USER_DB + " u on pu.resourceInternalId = u.internalId "
                + "left join " + GROUP_DB + " g on pg.resourceInternalId = g.internalId "
                + "where p.tenantId = :tenantId and p.configId = :configId and p.resourceType = :resourceType";

        if (userResourceId.isPresent()) {
            baseQueryString += " and u.id = :userResourceId";
        }

        if (groupResourceId.isPresent()) {
            baseQueryString += " and g.id = :groupResourceId";
        }

        baseQueryString += " ORDER BY p.desiredHashUpdateTime";
        return baseQueryString;
    }

    private String addResourceIdToQueryIfNeededAndOrderBy(String query, Optional<UUID> resourceId) {
        if (resourceId.isPresent()) {
            return query + " and u.id = :resourceId ORDER BY p.desiredHashUpdateTime";
        } else {
            return query + " ORDER BY p.desiredHashUpdateTime";
        }
    }

    /**
     * Holds the UUIDs found for one state; groupResourceId is non-null only for membership rows
     * that matched a group.
     */
    public record ResourceQueryInfo(UUID resourceId, UUID userResourceId, @Nullable UUID groupResourceId) {
    }
}
