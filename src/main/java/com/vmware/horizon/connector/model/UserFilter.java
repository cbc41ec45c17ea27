/*
 * Holds one user filter as a JSON-mapped bean: the attribute to test, the match operation and the
 * value to match, each null until set, with unknown JSON properties ignored.
 */
package com.vmware.horizon.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A user filter of a sync profile: users whose attribute matches the operation and value are
 * excluded from sync.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserFilter {

    private String attribute;

    private Operations operation;

    private String value;

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public Operations getOperation() {
        return operation;
    }

    public void setOperation(Operations operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Lists all three fields for logs and error messages, and marks any that is unset as null
     * instead of failing.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("attribute", attribute)
                .append("operation", operation)
                .append("value", value)
                .toString();
    }
}
