/*
 * Names one resource type and the set of resource identifiers of that type, as a building block of
 * a resource group. The Bean Validation rules below reject a missing type or an empty set of
 * values. The with methods let callers set both fields in one chained expression.
 */
package com.vmware.vidm.accesscontrol.resource.group;

import com.vmware.vidm.accesscontrol.annotation.ToLowerCase;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.Objects;
import java.util.Set;

@Schema(
        name = "ResourceGroupEntryMedia",
        description = "Represents a group of resources of a specific type."
)
public class ResourceGroupEntryMedia extends AbstractMediaType {

    /**
     * Must contain at least one non-whitespace character; a failure reports the message key shown.
     */
    @NotBlank(message = "resource.group.entry.required.type")
    @ToLowerCase
    private String type;

    /**
     * A null or empty set fails, and each member must itself be non-blank, so {"res1", " "} is
     * rejected.
     */
    @NotEmpty(message = "resource.group.entry.required.values")
    private Set<@NotBlank(message = "resource.group.entry.required.value") String> values;

    @Schema(description = "The type of resources (e.g., 'nsx', 'vra', etc.)", example = "nsx")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Schema(description = "List of resource identifiers belonging to this type", example = "[\"res1\", \"res2\"]")
    public Set<String> getValues() {
        return values;
    }

    public void setValues(final Set<String> values) {
        this.values = values;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ResourceGroupEntryMedia that = (ResourceGroupEntryMedia) o;
        // Set equality ignores order, so values {a, b} and {b, a} match.
        return Objects.equals(type, that.type) &&
                Objects.equals(values, that.values);
    }

    @Override public int hashCode() {
        return Objects.hash(super.hashCode(), type, values);
    }

    /**
     * Sets the field on this same object and returns it for chaining; no new object is created.
     */
    public ResourceGroupEntryMedia withType(final String type) {
        setType(type);
        return this;
    }

    public ResourceGroupEntryMedia withValues(final Set<String> values) {
        setValues(values);
        return this;
    }
}
