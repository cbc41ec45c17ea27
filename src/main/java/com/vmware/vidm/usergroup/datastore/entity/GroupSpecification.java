/*
 * Builds Spring Data JPA Specification predicates that filter groups by tenant, by a list of ids,
 * by a direct group attribute, or by the roles assigned to them. Each static factory returns a
 * lambda that the repository later calls with the root, query and criteria builder, and callers
 * combine the returned specifications themselves. Filter operators are compared with the shared
 * string constants ignoring case. Role filters pick their target column through ROLE_FIELDS_MAP.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.model.FilterCondition;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;

public final class GroupSpecification {
    private GroupSpecification() {

    }

    /**
     * ROLES and ROLE are association names used in joins; the rest of this block are the operator
     * tokens that FilterCondition operators are compared with, ignoring case.
     */
    private static final String ROLES = "roles";
    private static final String ROLE = "role";
    private static final String EQUALS = "equals";
    private static final String NOT_EQUALS = "not_equals";
    private static final String LIKE = "like";
    private static final String EMPTY = "empty";
    private static final String NOT_EMPTY = "not_empty";
    private static final String IN = "in";
    /**
     * %% is a literal percent in String.format, so the value "admin" becomes "%admin%".
     */
    private static final String LIKE_VALUE_FORMAT = "%%%s%%";

    /**
     * ROLE_DISPLAY_NAME_KEY is the filter key a caller sends, while ROLE_DISPLAY_NAME is the
     * RoleDb attribute that key resolves to.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String GROUP = "group";
    private static final String ROLE_NAME = "roleName";
    private static final String ROLE_DISPLAY_NAME_KEY = "roleDisplayName";
    private static final String ROLE_DISPLAY_NAME = "displayName";


    /**
     * Map.of makes this immutable, and get is exact and case-sensitive, so only the keys
     * "roleName" and "roleDisplayName" resolve to a column.
     */
    public static final Map<String, Function<Join<?, RoleDb>, Path<String>>> ROLE_FIELDS_MAP =
            Map.of(ROLE_NAME, r -> r.get(ROLE_NAME),
                    ROLE_DISPLAY_NAME_KEY, r -> r.get(ROLE_DISPLAY_NAME));

    /**
     * Both joins are left joins, so groups with no assignments still produce rows for the
     * emptiness test; only the empty and not_empty operators yield a predicate, and any other
     * operator returns null.
     */
    public static Specification<GroupDb> hasFilterRoles(final FilterCondition filter) {
        return (root, query, criteriaBuilder) -> {
            // Join group to roles
            Join<GroupDb, GroupRoleAssignmentDb> groupJoin = root.join(ROLES, JoinType.LEFT);

            // The emptiness tests below read the ROLES collection from this second join, not from
            // the group root.
            Join<GroupRoleAssignmentDb, RoleDb> roleJoin = groupJoin.join(GROUP, JoinType.LEFT);

            if (filter.getOperator().equalsIgnoreCase(EMPTY)) {
                return criteriaBuilder.isEmpty(roleJoin.get(ROLES));
            } else if (filter.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
                return criteriaBuilder.isNotEmpty(roleJoin.get(ROLES));
            }
            return null;
        };
    }

    /**
     * Both joins are inner, so a group with no role assignment can never match. The key must be
     * roleName or roleDisplayName, because any other key leaves pathResolver null before it is
     * applied.
     */
    public static Specification<GroupDb> hasRoleFilterCondition(final FilterCondition filter) {
        return (root, query, criteriaBuilder) -> {
            // Join groups to their roles
            Join<GroupDb, GroupRoleAssignmentDb> childJoin = root
                    .join(ROLES);

            // Join roles from the groupRoleAssignmentDb
            Join<GroupRoleAssignmentDb, RoleDb> roleJoin = childJoin
                    .join(ROLE);

            // Get the appropriate field based on the filter condition
            Function<Join<?, RoleDb>, Path<String>> pathResolver = ROLE_FIELDS_MAP.get(filter.getKey());

            // equals and like read only the first value, while in uses the whole list. For like,
            // key roleDisplayName with value "Admin" gives lower(displayName) LIKE "%admin%".
            if (filter.getOperator().equalsIgnoreCase(EQUALS)) {
                // Filter condition for the resolved role field: Equals
                return criteriaBuilder.equal(pathResolver.apply(roleJoin), filter.getValues().get(0));
            } else if (filter.getOperator().equalsIgnoreCase(LIKE)) {
                // Filter condition for the resolved role field: case-insensitive Like
                return criteriaBuilder.like(
                        criteriaBuilder.lower(pathResolver.apply(roleJoin)),
                        String.format(LIKE_VALUE_FORMAT, filter.getValues().get(0).toLowerCase()));
            } else if (filter.getOperator().equalsIgnoreCase(EMPTY)) {
                // empty and not_empty test the resolved role column for null rather than the size
                // of any collection.
                return criteriaBuilder.isNull(pathResolver.apply(roleJoin));
            } else if (filter.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
                return criteriaBuilder.isNotNull(pathResolver.apply(roleJoin));
            } else if (filter.getOperator().equalsIgnoreCase(IN)) {
                // Filter condition for both roleName and roleDisplayName fields: In
                return pathResolver.apply(roleJoin).in(filter.getValues());
            }
            // Any operator not listed above adds no condition.
            return null;
        };
    }

    /**
     * The list only ever holds the single tenant equality, which is then wrapped in and.
     */
    public static Specification<GroupDb> hasTenant(String tenantId) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();

            predicates.add(criteriaBuilder.equal(root.get(TENANT_ID), tenantId));
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static final String NAME = "name";
    public static final String ID = "id";
    /**
     * groupIds goes straight into an IN expression on the id attribute.
     */
    public static Specification<GroupDb> hasGroupIdIn(List<UUID> groupIds) {
        return (root, query, cb) ->  root.get(ID).in(groupIds);
    }

    /**
     * The tenant predicate is always ANDed with the operator predicate, so results never leave the
     * given tenant.
     */
    public static Specification<GroupDb> hasAttributeFilterCondition(final FilterCondition condition,
                                                                     String tenantId) {
        return (groupRoot, query, cb) -> {
            // Restrict results to the given tenant
            Predicate tenantIdPredicate = cb.equal(groupRoot.get(TENANT_ID), tenantId);

            String property = condition.getKey();
            // displayname and groupname, in any case, map to the name attribute, and groupid maps
            // to id. Any other key is used unchanged as the attribute name, so it must match a
            // GroupDb attribute exactly.
            if (condition.getKey().equalsIgnoreCase("displayname") || condition.getKey().equalsIgnoreCase("groupname")) {
                property = NAME;
            } else if (condition.getKey().equalsIgnoreCase("groupid")) {
                property = ID;
            }

            // Direct field predicate
            Path<String> directFieldPath = groupRoot.get(property);
            Predicate filterConditionPredicate;

            // The operator is lowercased to match the constants. Example: key GroupName, operator
            // LIKE and values ["Eng"] give tenantId = tenantId AND lower(name) LIKE "%eng%".
            switch (condition.getOperator().toLowerCase()) {
                case EQUALS:
                    filterConditionPredicate = cb.equal(directFieldPath, condition.getValues().get(0));
                    break;
                case NOT_EQUALS:
                    filterConditionPredicate = cb.notEqual(directFieldPath, condition.getValues().get(0));
                    break;
                case LIKE:
                    filterConditionPredicate = cb.like(cb.lower(directFieldPath),
                            "%" + condition.getValues().get(0).toLowerCase() + "%");
                    break;
                case IN:
                    filterConditionPredicate = directFieldPath.in(condition.getValues());
                    break;
                case EMPTY:
                    filterConditionPredicate = cb.isNull(directFieldPath);
                    break;
                case NOT_EMPTY:
                    filterConditionPredicate = cb.isNotNull(directFieldPath);
                    break;
                default:
                    // conjunction is an always-true predicate, so only the tenant restriction
                    // applies.
                    filterConditionPredicate = cb.conjunction(); // Handle unknown operator
            }
            // Combine tenant ID predicate with the filter condition
            return cb.and(tenantIdPredicate, filterConditionPredicate);
        };
    }
}
