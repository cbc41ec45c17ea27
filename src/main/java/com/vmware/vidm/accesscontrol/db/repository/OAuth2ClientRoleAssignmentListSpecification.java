/*
 * Builds Spring Data JPA Specifications that filter client role assignment list rows from a
 * FilterCondition's operator, key and values. A condition can apply to an attribute of the root
 * entity, to the joined "roles" collection, or to the role reached through each element of that
 * collection; hasTenant adds a tenant equality filter. Each factory returns a lambda that only
 * runs when the repository builds the query, and the operator is matched case-insensitively
 * against the five operator constants. The join-based builders also switch the whole query to
 * distinct.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientRoleAssignmentAssignmentListDb;
import com.vmware.vidm.accesscontrol.db.entity.ResourceGroupDb;
import com.vmware.vidm.accesscontrol.model.FilterCondition;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * A JPA Specification for Client Role Assignment list search and query request
 *
 */
public final class OAuth2ClientRoleAssignmentListSpecification {

    private static final String ROLES = "roles";

    private static final String ROLE = "role";

    private static final String EQUALS = "equals";

    private static final String LIKE = "like";

    private static final String EMPTY = "empty";

    private static final String NOT_EMPTY = "not_empty";

    private static final String IN = "in";

    /**
     * Doubled percent signs print as literal % in String.format, so a value such as "adm" becomes
     * "%adm%", a contains-match for LIKE.
     */
    private static final String LIKE_VALUE_FORMAT = "%%%s%%";

    private static final String TENANT_ID = "tenantId";

    /**
     * Key a request uses for the role's display name; hasRoleFilterCondition rewrites it to
     * DB_ROLE_DISPLAY_NAME_FIELD, the attribute name on the joined role.
     */
    private static final String REQUEST_ROLE_DISPLAY_NAME_FIELD = "roleDisplayName";

    private static final String DB_ROLE_DISPLAY_NAME_FIELD = "displayName";


    private OAuth2ClientRoleAssignmentListSpecification() {
        // Hide this implicit public constructor
    }

    /**
     * Helper method to store non duplicated conditions to return to query
     * @param condition {@link FilterCondition}
     * @return {@link Predicate}
     */
    public static Specification<OAuth2ClientRoleAssignmentAssignmentListDb> hasFilterCondition(final FilterCondition condition) {
        // The condition is read when the query is built, not when the Specification is created.
        // The key must name an attribute of the root entity, or root.get fails at that point.
        return (root, query, criteriaBuilder) -> {
            if (condition.getOperator().equalsIgnoreCase(EQUALS)) {
                // Only the first value is used; an empty value list throws
                // IndexOutOfBoundsException when the predicate is built.
                return criteriaBuilder.equal(root.get(condition.getKey()), condition.getValues().get(0));
            }
            else if (condition.getOperator().equalsIgnoreCase(LIKE)) {
                return criteriaBuilder.like(root.get(condition.getKey()),
                    String.format(LIKE_VALUE_FORMAT, condition.getValues().get(0)));
            }
            else if (condition.getOperator().equalsIgnoreCase(EMPTY)) {
                // For a scalar attribute, "empty" means SQL NULL, so an empty string does not
                // match.
                return criteriaBuilder.isNull(root.get(condition.getKey()));
            }
            else if (condition.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
                return criteriaBuilder.isNotNull(root.get(condition.getKey()));
            }
            else if (condition.getOperator().equalsIgnoreCase(IN)) {
                // IN binds the whole value list as the candidate set, for example values [a, b]
                // match rows whose attribute is a or b.
                return criteriaBuilder.in(root.get(condition.getKey())).value(condition.getValues());

            }

            // Any other operator returns a null predicate instead of throwing.
            return null;
        };
    }

 /**
  * Helper method to check if roles are empty or not empty
  * @param condition {@link FilterCondition}
  * @return {@link Predicate}
  */
 public static Specification<OAuth2ClientRoleAssignmentAssignmentListDb> hasFilterRoles(
                                                            final FilterCondition condition) {
     // Only the operator is consulted here; the condition's key and values are ignored because the
     // test is always on the roles collection.
     return (root, query, criteriaBuilder) -> {
         if (condition.getOperator().equalsIgnoreCase(EMPTY)) {
             // Collection emptiness tests whether the entity has any role assignments at all,
             // unlike the null checks in the other builders.
             return criteriaBuilder.isEmpty(root.get(ROLES));
         } else if (condition.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
             return criteriaBuilder.isNotEmpty(root.get(ROLES));
         }
         return null;
     };
 }

 /**
  * Helper method to store non duplicated conditions to return to query
  * @param condition {@link FilterCondition}
  * @return {@link Predicate}
  */
 public static Specification<OAuth2ClientRoleAssignmentAssignmentListDb> hasClientRoleAssignmentFilterCondition(
                                                            final FilterCondition condition) {
     return (root, query, criteriaBuilder) -> {
         // root.join defaults to an inner join, so rows without role assignments drop out before
         // the condition applies. Each call creates its own join, so two such Specifications
         // combined need not match the same assignment.
         Join<OAuth2ClientRoleAssignmentAssignmentListDb, ClientRoleAssignmentDb> rolesJoin = root
                 .join(ROLES);
         // A root with three matching assignments would appear three times through the join;
         // distinct collapses these to one row.
         query.distinct(true);
         if (condition.getOperator().equalsIgnoreCase(EQUALS)) {
             return criteriaBuilder.equal(rolesJoin.get(condition.getKey()), condition.getValues().get(0));
         } else if (condition.getOperator().equalsIgnoreCase(LIKE)) {
             return criteriaBuilder.like(rolesJoin.get(condition.getKey()),
                     String.format(LIKE_VALUE_FORMAT, condition.getValues().get(0)));
         } else if (condition.getOperator().equalsIgnoreCase(EMPTY)) {
             // Through the inner join, isNull tests an attribute of an existing assignment, not
             // the absence of assignments.
             return criteriaBuilder.isNull(rolesJoin.get(condition.getKey()));
         } else if (condition.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
             return criteriaBuilder.isNotNull(rolesJoin.get(condition.getKey()));
         } else if (condition.getOperator().equalsIgnoreCase(IN)) {
             return criteriaBuilder.in(rolesJoin.get(condition.getKey())).value(condition.getValues());
         }

         return null;
     };
 }

 /**
  * For role lookup, joins the role assignments with their roles.
  * @param condition {@link FilterCondition}
  * @return {@link Predicate}
  */
 public static Specification<OAuth2ClientRoleAssignmentAssignmentListDb> hasRoleFilterCondition(
                                                      final FilterCondition condition) {
     return (root, query, criteriaBuilder) -> {
         Join<OAuth2ClientRoleAssignmentAssignmentListDb, ClientRoleAssignmentDb> childJoin = root
                 .join(ROLES);
         // Second join, from each assignment to its role, so the key is resolved against the
         // role's attributes rather than the assignment's.
         Join<ClientRoleAssignmentDb, ResourceGroupDb> roleJoin = childJoin
                 .join(ROLE);
         query.distinct(true);
         // Map request field name to entity field name.
         final String conditionKey = REQUEST_ROLE_DISPLAY_NAME_FIELD.equals(condition.getKey())
                                       ? DB_ROLE_DISPLAY_NAME_FIELD : condition.getKey();
         // Example: key "roleDisplayName", operator "like", value "adm" becomes
         // like(role.displayName, "%adm%"); any other key is passed through unchanged.
         if (condition.getOperator().equalsIgnoreCase(EQUALS)) {
             return criteriaBuilder.equal(roleJoin.get(conditionKey), condition.getValues().get(0));
         } else if (condition.getOperator().equalsIgnoreCase(LIKE)) {
             return criteriaBuilder.like(roleJoin.get(conditionKey),
                     String.format(LIKE_VALUE_FORMAT, condition.getValues().get(0)));
         } else if (condition.getOperator().equalsIgnoreCase(EMPTY)) {
             return criteriaBuilder.isNull(roleJoin.get(conditionKey));
         } else if (condition.getOperator().equalsIgnoreCase(NOT_EMPTY)) {
             return criteriaBuilder.isNotNull(roleJoin.get(conditionKey));
         } else if (condition.getOperator().equalsIgnoreCase(IN)) {
             return criteriaBuilder.in(roleJoin.get(conditionKey)).value(condition.getValues());
         }

         return null;
     };
 }

    /**
     * perform filtering based on tenant
     * @param tenantId
     * @return {@linkplain OAuth2ClientRoleAssignmentAssignmentListDb}
     */
    public static Specification<OAuth2ClientRoleAssignmentAssignmentListDb> hasTenant(final String tenantId) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<Predicate>();
            predicates.add(criteriaBuilder.equal(root.get(TENANT_ID), tenantId));
            // A one-element array passed to and() is equivalent to the single equality predicate.
            return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
    }

}
