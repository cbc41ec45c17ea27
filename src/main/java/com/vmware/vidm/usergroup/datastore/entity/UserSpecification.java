/*
 * Builds Spring Data JPA Specifications that filter UserDb rows by tenant, public id, assigned
 * roles and attribute values. Role filters pair a LEFT join on the user's direct role assignments
 * with an EXISTS subquery that walks membership, group and group role assignment rows, so a user
 * can match through either route. Attribute filters compare a UserDb column when the key names an
 * allowed field, and otherwise look for a matching UserAttributeDb row whose definition is found
 * through the tenant's attribute alias. Each factory returns a serializable lambda whose criteria
 * are built only when Spring Data invokes it.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.db.entity.UserRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.usergroup.datastore.UserRdsDataService;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.CollectionUtils;

public final class UserSpecification {

    private UserSpecification() {
    }

    private static final String ROLES = "roles";
    private static final String ROLE = "role";

    private static final String EQUALS = "equals";
    private static final String NOT_EQUALS = "not_equals";
    private static final String LIKE = "like";
    private static final String EMPTY = "empty";
    private static final String NOT_EMPTY = "not_empty";
    private static final String IN = "in";
    private static final String LIKE_VALUE_FORMAT = "%%%s%%";

    private static final String TENANT_ID = "tenantId";
    private static final String ID = "id";
    private static final String USER_ID = "userId";
    private static final String GROUP_ID = "groupId";
    private static final String INTERNAL_ID = "internalId";
    private static final String ROLE_ID = "roleId";
    private static final String ROLE_NAME = "roleName";
    private static final String ROLE_DISPLAY_NAME_KEY = "roleDisplayName";
    private static final String ROLE_DISPLAY_NAME = "displayName";

    private static final String USERNAME = "username";

    /**
     * Filter keys accepted by hasRoleFilterCondition, each mapped to the RoleDb attribute it
     * compares: roleName reads roleName and roleDisplayName reads displayName. Any other key
     * yields null from the map, and hasRoleFilterCondition applies that result, so callers must
     * pass one of these two keys.
     */
    public static final Map<String, Function<Path<RoleDb>, Path<String>>> ROLE_FIELDS_MAP = Map.of(
            ROLE_NAME, r -> r.get(ROLE_NAME),
            ROLE_DISPLAY_NAME_KEY, r -> r.get(ROLE_DISPLAY_NAME));

    /**
     * Matches users with no roles at all (empty) or at least one role (not_empty), counting both
     * direct and group-derived roles. Only the operator is read, case-insensitively; any other
     * operator returns null, which Spring Data treats as no restriction.
     */
    public static Specification<UserDb> hasFilterRoles(FilterCondition filterCondition) {

        return (Specification<UserDb> & Serializable) (userRoot, query, cb) -> {
            // From user, get its directly-assigned roles
            Join<UserDb, UserRoleAssignmentDb> userAssignments = userRoot.join(ROLES, JoinType.LEFT);
            // Both joins are LEFT so a user without direct assignments still yields a row, with a
            // null role id that the empty branch tests.
            Join<UserRoleAssignmentDb, RoleDb> directRoles = userAssignments.join(ROLE, JoinType.LEFT);

            // Also, see if the user has any group-assigned roles
            Subquery<Integer> groupRoleSubquery = query.subquery(Integer.class);
            Root<UserGroupMembershipDb> ugm = groupRoleSubquery.from(UserGroupMembershipDb.class);
            Root<GroupDb> group = groupRoleSubquery.from(GroupDb.class);
            Root<GroupRoleAssignmentDb> groupRole = groupRoleSubquery.from(GroupRoleAssignmentDb.class);

            // The subquery is correlated with the outer user: membership userId matches the user's
            // internalId, membership groupId matches the group's internalId, and the group's id
            // (not internalId) matches the assignment's groupId.
            Predicate joinMembership = cb.equal(ugm.get(USER_ID), userRoot.get(INTERNAL_ID));
            Predicate matchGroup = cb.equal(ugm.get(GROUP_ID), group.get(INTERNAL_ID));
            Predicate matchGroupRole = cb.equal(group.get(ID), groupRole.get(GROUP_ID));
            groupRoleSubquery.select(cb.literal(1))
                    .where(cb.and(joinMembership, matchGroup, matchGroupRole));

            if (filterCondition.getOperator().equalsIgnoreCase(EMPTY)) {
                Predicate noDirectRoles = cb.isNull(directRoles.get(ID));

                // No direct roles, and either no group memberships at all or no group that carries a role
                Subquery<Integer> noMembershipSubquery = query.subquery(Integer.class);
                Root<UserGroupMembershipDb> membership = noMembershipSubquery.from(UserGroupMembershipDb.class);
                noMembershipSubquery.select(cb.literal(1)).where(cb.equal(membership.get(USER_ID), userRoot.get(INTERNAL_ID)));
                Predicate userHasNoMemberships = cb.not(cb.exists(noMembershipSubquery));

                Predicate userHasNoGroupRoles = cb.not(cb.exists(groupRoleSubquery));

                return cb.and(noDirectRoles, cb.or(userHasNoMemberships, userHasNoGroupRoles));
            } else if (filterCondition.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
                Predicate hasDirectRoles = cb.isNotNull(directRoles.get(ID));
                Predicate hasGroupRoles = cb.exists(groupRoleSubquery);

                // A user matches when a joined direct assignment carries a role id, or when any
                // group the user belongs to has a role assignment.
                return cb.or(hasDirectRoles, hasGroupRoles);
            }

            return null;
        };
    }

    /**
     * Matches users whose direct role, or any role inherited through a group membership, satisfies
     * the operator against the role field chosen by the filter key; an unknown operator returns
     * null.
     */
    public static Specification<UserDb> hasRoleFilterCondition(final FilterCondition filterCondition) {
        return (Specification<UserDb> & Serializable) (userRoot, query, cb) -> {
            Join<UserDb, UserRoleAssignmentDb> userRoles = userRoot.join(ROLES, JoinType.LEFT);
            Join<UserRoleAssignmentDb, RoleDb> directRole = userRoles.join(ROLE, JoinType.LEFT);

            Function<Path<RoleDb>, Path<String>> pathResolver = ROLE_FIELDS_MAP.get(filterCondition.getKey());
            Subquery<Integer> groupRoleSubquery = query.subquery(Integer.class);
            Root<RoleDb> roleRoot = groupRoleSubquery.from(RoleDb.class);
            Path<String> rolePath = pathResolver.apply(roleRoot);

            Predicate directMatch;
            Predicate roleCondition;

            String operator = filterCondition.getOperator().toLowerCase();
            // The first value, if any, is read before the operator is known. "empty" and
            // "not_empty" do not use it, so their value list may be empty or null.
            String value = CollectionUtils.isEmpty(filterCondition.getValues()) ? null : filterCondition.getValues().get(0);

            switch (operator) {
                case EQUALS:
                    directMatch = cb.equal(pathResolver.apply(directRole), value);
                    roleCondition = cb.equal(rolePath, value);
                    break;
                case NOT_EQUALS:
                    directMatch = cb.notEqual(pathResolver.apply(directRole), value);
                    // The group route also accepts a null role field, while the direct route uses
                    // a plain not-equal; under SQL three-valued logic a null direct field, as for
                    // a user with no direct assignment, does not satisfy it.
                    roleCondition = cb.or(cb.notEqual(rolePath, value), cb.isNull(rolePath));
                    break;
                case LIKE:
                    // LIKE_VALUE_FORMAT wraps the lowercased value in percent signs, so "Adm"
                    // gives "%adm%", and both sides compare lower(field), making this a
                    // case-insensitive substring test. It needs at least one value.
                    String pattern = String.format(LIKE_VALUE_FORMAT, value.toLowerCase());
                    directMatch = cb.like(cb.lower(pathResolver.apply(directRole)), pattern);
                    roleCondition = cb.like(cb.lower(rolePath), pattern);
                    break;
                case IN:
                    directMatch = pathResolver.apply(directRole).in(filterCondition.getValues());
                    roleCondition = rolePath.in(filterCondition.getValues());
                    break;
                case EMPTY:
                    directMatch = cb.isNull(pathResolver.apply(directRole));
                    roleCondition = cb.isNull(rolePath);
                    break;
                case NOT_EMPTY:
                    directMatch = cb.isNotNull(pathResolver.apply(directRole));
                    roleCondition = cb.isNotNull(rolePath);
                    break;
                default:
                    return null;
            }

            Root<GroupDb> groupRoot = groupRoleSubquery.from(GroupDb.class);
            Root<UserGroupMembershipDb> membershipRoot = groupRoleSubquery.from(UserGroupMembershipDb.class);
            Root<GroupRoleAssignmentDb> groupRoles = groupRoleSubquery.from(GroupRoleAssignmentDb.class);

            Predicate userMatches = cb.equal(membershipRoot.get(USER_ID), userRoot.get(INTERNAL_ID));
            Predicate groupMatches = cb.equal(membershipRoot.get(GROUP_ID), groupRoot.get(INTERNAL_ID));
            Predicate groupToRoleMatches = cb.equal(groupRoot.get(ID), groupRoles.get(GROUP_ID));
            // roleMatches ties the assignment's roleId to the subquery's RoleDb root, so
            // roleCondition is tested only on roles a group of this user actually carries.
            Predicate roleMatches = cb.equal(groupRoles.get(ROLE_ID), roleRoot.get(ID));

            groupRoleSubquery.select(cb.literal(1))
                    .where(cb.and(userMatches, groupMatches, groupToRoleMatches, roleMatches, roleCondition));

            Predicate hasIndirectRole = cb.exists(groupRoleSubquery);

            // Example: equals on roleName "admin" matches a user whose direct role is admin
            // through directMatch, and a user with no direct roles who belongs to a group assigned
            // admin through hasIndirectRole.
            return cb.or(directMatch, hasIndirectRole);
        };
    }

    /**
     * Restricts users to one tenant by exact match on tenantId; the list holds a single predicate,
     * so and() just wraps it.
     */
    public static Specification<UserDb> hasTenant(final String tenant) {
        return (Specification<UserDb> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(criteriaBuilder.equal(root.get(TENANT_ID), tenant));
            return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
    }

    /**
     * Compares against UserDb's id attribute, the UUID, not internalId.
     */
    public static Specification<UserDb> hasUserIdIn(final List<UUID> userIds) {
        return (Specification<UserDb> & Serializable) (root, query, cb) -> root.get(ID).in(userIds);
    }

    /**
     * Builds one predicate for a single key and operator. tenantId scopes only the alias lookup in
     * the attribute branch; the direct-field branch ignores it. equals, not_equals and like read
     * the first value, so they need a non-empty value list; an unknown operator throws
     * IllegalArgumentException when the lambda runs, not when this factory is called.
     */
    public static Specification<UserDb> hasAttributeFilterCondition(final FilterCondition filterCondition, final String tenantId) {
        return (Specification<UserDb> & Serializable) (userRoot, query, cb) -> {

            Predicate finalFilterPredicate;
            
            String property = filterCondition.getKey();
            // The key is normalised case-insensitively: any casing of userid becomes the id
            // attribute and any casing of username becomes username; other keys pass through
            // unchanged.
            if (filterCondition.getKey().equalsIgnoreCase("userid")) {
                property = ID;
            } else if (filterCondition.getKey().equalsIgnoreCase(USERNAME)) {
                property = USERNAME;
            }

            // checks, is the filterkey a field of UserDb, For e.g: "Username"
            if (UserRdsDataService.isAllowedDirectUserDbField(property)) {
                Path<String> directFieldPath = userRoot.get(property);
                Predicate directFieldPredicate = switch (filterCondition.getOperator().toLowerCase()) {
                    case EQUALS:
                        yield cb.equal(directFieldPath, filterCondition.getValues().get(0));
                    case NOT_EQUALS:
                        yield cb.notEqual(directFieldPath, filterCondition.getValues().get(0));
                    case LIKE:
                        // Same case-insensitive substring match as the role filter, built by
                        // concatenation: "Jo" becomes "%jo%" against lower(field).
                        yield cb.like(cb.lower(directFieldPath), "%" + filterCondition.getValues().get(0).toLowerCase() + "%");
                    case IN:
                        yield directFieldPath.in(filterCondition.getValues());
                    case EMPTY:
                        yield cb.isNull(directFieldPath);
                    case NOT_EMPTY:
                        yield cb.isNotNull(directFieldPath);
                    default:
                        throw new IllegalArgumentException("Unsupported operator for direct UserDb field search (" + property + "): " + filterCondition.getOperator());
                };
                finalFilterPredicate = directFieldPredicate;

            } else {
                // Subquery to get user IDs
                Subquery<Long> userAttrSub = query.subquery(Long.class);
                Root<UserAttributeDb> userAttr = userAttrSub.from(UserAttributeDb.class);

                // Subquery to get UadId values
                Subquery<Integer> defSub = query.subquery(Integer.class);
                Root<AttributeAliasDb> alias = defSub.from(AttributeAliasDb.class);
                // Uses the raw filter key, not the normalised property, to find the alias and so
                // the attribute definition ids within this tenant.
                defSub.select(alias.get("attributeDefinition").get("internalId"))
                        .where(cb.and(
                                cb.equal(alias.get("name"), filterCondition.getKey()),
                                cb.equal(alias.get("tenantId"), tenantId)));

                Path<String> attrValue = userAttr.get("value");
                Predicate valuePredicate = switch (filterCondition.getOperator().toLowerCase()) {
                    case EQUALS:
                        yield cb.equal(attrValue, filterCondition.getValues().get(0));
                    case NOT_EQUALS:
                        yield cb.notEqual(attrValue, filterCondition.getValues().get(0));
                    case LIKE:
                        yield cb.like(cb.lower(attrValue), "%" + filterCondition.getValues().get(0).toLowerCase() + "%");
                    case IN:
                        yield attrValue.in(filterCondition.getValues());
                    case EMPTY:
                        // empty and not_empty test the value of an attribute row that exists; a
                        // user with no row for this attribute matches neither, since the EXISTS
                        // below needs a row.
                        yield cb.isNull(attrValue);
                    case NOT_EMPTY:
                        yield cb.isNotNull(attrValue);
                    default:
                        throw new IllegalArgumentException("Unsupported operator for attribute search: " + filterCondition.getOperator());
                };

                // The user's internalId passes through cb.toLong so both sides compare as Long;
                // defMatch keeps only rows whose uadId is one of the alias's definition ids.
                Predicate userMatch = cb.equal(userAttr.get(USER_ID), cb.toLong(userRoot.get(INTERNAL_ID)));
                Predicate defMatch = userAttr.get("uadId").in(defSub);
                userAttrSub.select(userAttr.get(USER_ID)).where(cb.and(userMatch, defMatch, valuePredicate));
                // Example: key "department" with equals "Sales" matches a user holding an
                // attribute row valued Sales under a definition aliased as department in tenantId.
                finalFilterPredicate = cb.exists(userAttrSub);
            }

            return finalFilterPredicate;
        };
    }
}
