/*
 * Turns filter groups into SCIM filter strings limited to a set of allowed keys, and checks
 * whether a filter group mentions any given key. Each condition becomes its values joined with
 * "or" inside parentheses. Conditions are joined with the group's and/or word, and the and part
 * and or part are then combined with "and". Operators are mapped through
 * FILTER_OPERATOR_SCIM_MAPPING and values are quote-escaped. The key check works on the separate
 * model FilterGroup type.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.role.FilterCondition;
import com.vmware.vidm.accesscontrol.role.FilterGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class FilterGroupUtil {

    /**
     * Case-insensitive lookup from request operator names to SCIM operators; an operator not
     * listed here makes the filter invalid.
     */
    public static final List<Pair<String, String>> FILTER_OPERATOR_SCIM_MAPPING = List.of(new ImmutablePair<>("equals",
                                                                                                               "eq"),
                                                                                          new ImmutablePair<>("not_equals",
                                                                                                               "ne"),
                                                                                          new ImmutablePair<>("like",
                                                                                                               "co"));

    private FilterGroupUtil() {
    }

    /**
     * A null group gives null, and a group with no usable conditions gives "". Example: and=[name
     * equals a,b] with or=[id like x] yields ((name eq "a" or name eq "b")) and ((id co "x")).
     */
    public static String buildScimFilter(final FilterGroup filters, final Set<String> allowedKeys) {
        if (filters == null) {
            return null;
        }

        final String andExpr = buildScimGroupExpression(filters.getAnd(), "and", allowedKeys);
        final String orExpr = buildScimGroupExpression(filters.getOr(), "or", allowedKeys);

        if (!andExpr.isEmpty() && !orExpr.isEmpty()) {
            return String.format("(%s) and (%s)", andExpr, orExpr);
        } else if (!andExpr.isEmpty()) {
            return andExpr;
        } else {
            return orExpr;
        }
    }

    private static String buildScimGroupExpression(final List<FilterCondition> conditions,
                                                   final String joiner,
                                                   final Set<String> allowedKeys) {
        if (conditions == null || conditions.isEmpty()) {
            return "";
        }

        // Conditions whose key is not in allowedKeys are dropped silently, so a group with only
        // disallowed keys yields "" and not an error.
        return conditions.stream()
                         .filter(cond -> allowedKeys.contains(cond.getKey()))
                         .map(cond -> cond.getValues()
                                          .stream()
                                          .map(val -> String.format("%s %s \"%s\"", cond.getKey(),
                                                                    getScimOperator(cond.getOperator()), escapeScimValue(val)))
                                          .collect(Collectors.joining(" or "))) // Join values with OR
                         .map(expr -> "(" + expr + ")") // Wrap the OR block in parentheses
                         .collect(Collectors.joining(" " + joiner + " ")); // Join conditions
    }

    private static String getScimOperator(String filterOperator) {
        // Only reached for allowed-key conditions that have at least one value, so an unknown
        // operator on a dropped condition is never detected.
        return FILTER_OPERATOR_SCIM_MAPPING.stream()
                                           .filter(pair -> pair.getLeft()
                                                               .equalsIgnoreCase(filterOperator))
                                           .map(Pair::getRight)
                                           .findFirst()
                                           .orElseThrow(() -> InvalidSearchFilterException.invalidSearchFilterOperator(filterOperator));
    }

    private static String escapeScimValue(final Object val) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes a\"b and a\b becomes a\\b.
        return String.valueOf(val).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * False for a null group or an empty targetKeys; otherwise true as soon as any target key
     * appears in the and or or conditions.
     */
    public static boolean containsAnyFilterKey(final com.vmware.vidm.accesscontrol.model.FilterGroup filters,
                                               final Set<String> targetKeys) {
        if (filters == null) {
            return false;
        }
        final Set<String> allFilterKeys = extractFilterKeys(filters);
        for (String key : targetKeys) {
            if (allFilterKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }
    private static Set<String> extractFilterKeys(final com.vmware.vidm.accesscontrol.model.FilterGroup filters) {
        // Null lists and null keys are skipped, so only present keys are collected.
        final Set<String> keys = new HashSet<>();
        if (filters != null) {
            if (filters.getAnd() != null) {
                filters.getAnd()
                        .stream()
                        .map(com.vmware.vidm.accesscontrol.model.FilterCondition::getKey)
                        .filter(Objects::nonNull)
                        .forEach(keys::add);
            }
            if (filters.getOr() != null) {
                filters.getOr()
                        .stream()
                        .map(com.vmware.vidm.accesscontrol.model.FilterCondition::getKey)
                        .filter(Objects::nonNull)
                        .forEach(keys::add);
            }
        }
        return keys;
    }

}
