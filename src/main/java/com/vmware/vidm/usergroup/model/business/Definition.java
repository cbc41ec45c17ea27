package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * Represents a definition of how a SCIM attribute and sub-attribute should be mapped.
 * The required field indicates whether the definition is required to be mapped to.
 * The scimTypeFilterValue is the value of the type attribute of the
 * SCIM complex attribute.
 */
@Auditable
public class Definition {

    private boolean required;
    private String scimSubAttributeName;
    private String scimTypeFilterValue;

    /**
     * Leaves required false and both SCIM names null until the setters run.
     */
    public Definition() {
    }

    public Definition(final boolean required, final String scimSubAttributeName, final String scimTypeFilterValue) {
        this.required = required;
        this.scimSubAttributeName = scimSubAttributeName;
        this.scimTypeFilterValue = scimTypeFilterValue;
    }

    /**
     * The JSON names required, scimSubAttr and scimType differ from the Java names; only changing
     * the annotations changes the serialized form.
     */
    @JsonProperty("required")
    public boolean getRequired() {
        return required;
    }

    public void setRequired(final boolean required) {
        this.required = required;
    }

    /**
     * Tagged as a tenant-unique audit identifier even though it may be null.
     */
    @JsonProperty("scimSubAttr")
    @Nullable
    @Identifier(isPrimaryKey = false, unique = Identifier.Scope.TENANT)
    public String getScimSubAttributeName() {
        return scimSubAttributeName;
    }

    public void setScimSubAttributeName(final String scimSubAttributeName) {
        this.scimSubAttributeName = scimSubAttributeName;
    }

    // The value of the type attribute of the SCIM Complex Attribute
    @JsonProperty("scimType")
    @Nullable
    public String getScimTypeFilterValue() {
        return scimTypeFilterValue;
    }

    public void setScimTypeFilterValue(final String scimTypeFilterValue) {
        this.scimTypeFilterValue = scimTypeFilterValue;
    }

    /**
     * Compares all three fields, treating two nulls as equal; hashCode hashes the same fields, so
     * any new field must go into both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Definition that = (Definition) o;
        return required == that.required &&
                Objects.equals(scimSubAttributeName, that.scimSubAttributeName) &&
                Objects.equals(scimTypeFilterValue, that.scimTypeFilterValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(required, scimSubAttributeName, scimTypeFilterValue);
    }
}
