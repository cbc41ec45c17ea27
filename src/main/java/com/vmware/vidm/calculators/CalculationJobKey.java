/*
 * A value key for a calculation job, made of a tenant id and an optional id. Equality and hash use
 * both fields, treating nulls as values, and the no-arg constructor with setters lets Jackson
 * build it from JSON.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Identifies a {@code CalculationJob} within a calculator type: a tenant id and an optional id.
 * Its string form is {@code tenantId#id}, or just {@code tenantId} when there is no id.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobKey {
    private String tenantId;
    private String id;

    public CalculationJobKey() {
    }

    public CalculationJobKey(final String tenantId) {
        this(tenantId, null);
    }

    public CalculationJobKey(final String tenantId, final String id) {
        this();
        this.tenantId = tenantId;
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, id);
    }

    @Override
    public boolean equals(Object obj) {
        // A subclass instance never equals a CalculationJobKey, since the classes must match
        // exactly.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CalculationJobKey that = (CalculationJobKey) obj;
        return Objects.equals(tenantId, that.tenantId)
                && Objects.equals(id, that.id);
    }

    @Override
    public String toString() {
        // For example, tenant "t1" with id "42" gives "t1#42", and with a null id gives "t1". A
        // null tenant id is appended as the text "null".
        StringBuilder builder = new StringBuilder().append(tenantId);
        if (id != null) {
            builder.append('#').append(id);
        }
        return builder.toString();
    }
}
