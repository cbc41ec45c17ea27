package com.vmware.vidm.token.datastore;

import java.util.List;

/**
 * One condition of an API token search: a data model key, its values and an operator ("equals",
 * "like", "in", "lessThan" or "greaterThan").
 */
public class APITokenFilter {

    private final String key;
    private final List<Object> values;
    private final String operator;

    public APITokenFilter(String key, List<Object> values, String operator) {
        this.key = key;
        this.values = values;
        this.operator = operator;
    }

    public String getKey() {
        return key;
    }

    public List<Object> getValues() {
        return values;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return "APITokenFilter{key='" + key + "', values=" + values + ", operator='" + operator + "'}";
    }
}
