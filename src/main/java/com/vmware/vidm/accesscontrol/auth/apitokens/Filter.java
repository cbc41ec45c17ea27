/*
 * Holds one API token search condition as a Jackson-bound bean. The key, operator and values come
 * either from the three-argument constructor or from the setters, and are read back through the
 * getters. Unknown JSON properties are dropped when reading. Two filters are equal when all three
 * fields match under null-safe comparison, so a filter can be used as a set member or map key.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

/**
 * One condition of an API token search: a key, an operator and the values it compares against.
 */
@Schema(description = "A single API token search condition.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter {

    @JsonProperty("key")
    private String key;

    @JsonProperty("operator")
    private String operator;

    @JsonProperty("values")
    private List<String> values;

    public Filter() {
    }

    public Filter(String key, String operator, List<String> values) {
        this.key = key;
        this.operator = operator;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getValues.
        this.values = values;
    }

    @Schema(description = "The attribute to search on, e.g. token_status or client_id")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Schema(description = "The comparison operator, e.g. equals, in or like")
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Schema(description = "The values to compare against")
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Filter filter = (Filter) o;
        // Values are compared with List.equals, which checks order, so a filter with ["a","b"] is
        // not equal to one with ["b","a"].
        return Objects.equals(key, filter.key) && Objects.equals(operator, filter.operator)
                && Objects.equals(values, filter.values);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, which keeps the equals and hashCode
        // contract. Changing a field after the filter is put in a hash set changes its hash.
        return Objects.hash(key, operator, values);
    }
}
