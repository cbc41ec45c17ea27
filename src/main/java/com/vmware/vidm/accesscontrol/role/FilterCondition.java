/*
 * Describes one search predicate as a key, an operator and an optional list of values, read from a
 * search request and validated through the getter annotations. Only key and operator carry
 * constraints. The values list is unchecked and may be null or empty.
 */
package com.vmware.vidm.accesscontrol.role;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Objects;

@Schema(description = "Represents a single condition to filter roles based on a specific key, operator, and optional values")
public class FilterCondition {

    /**
     * The key/field to be used in the filter condition.
     */
    private String key;

    /**
     * A list of values to filter by.
     */
    private List<String> values;

    /**
     * The comparison operator to be used in the filter.
     * Supported values: EQUALS ("equals"), NOT_EQUALS ("not_equals"), LIKE ("like"),
     * EMPTY ("empty"), NOT_EMPTY ("not_empty"), IN ("in").
     */
    private String operator;

    /**
     * Bean Validation treats this getter as the key property, so a null, empty or whitespace-only
     * key is rejected with invalid.search.filter.
     */
    @Schema(description = "The field to apply the filter on, e.g., 'role_name' or 'roles'")
    @NotBlank(message = "invalid.search.filter")
    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    @Schema(description = "List of values to compare against. Used with operators like 'equals'. Null when using 'empty' or 'not_empty'")
    public List<String> getValues() {
        return values;
    }

    public void setValues(final List<String> values) {
        this.values = values;
    }

    /**
     * The (?i) flag makes the match case-insensitive, so "NOT_EMPTY" passes and "contains" fails.
     * A null operator passes because pattern rules skip null.
     */
    @Schema(description = "The comparison operator. Supported values include 'equals', 'not_equals', 'like', 'in', 'empty', and 'not_empty'")
    @Pattern(regexp = "^(?i)(equals|not_equals|like|empty|not_empty|in)$", message = "invalid.search.filter")
    public String getOperator() {
        return operator;
    }

    public void setOperator(final String operator) {
        this.operator = operator;
    }


    /**
     * Compares values as lists, so the same values in a different order make two conditions
     * unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FilterCondition that = (FilterCondition) o;
        return Objects.equals(key, that.key) && Objects.equals(values, that.values) && Objects.equals(operator,
            that.operator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, values, operator);
    }
}
