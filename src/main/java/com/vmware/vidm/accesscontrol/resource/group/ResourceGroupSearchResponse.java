/*
 * Wraps the resource groups returned by a search, serialized under the resource_groups key.
 */
package com.vmware.vidm.accesscontrol.resource.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;
import java.util.Set;

@Schema(
        name = "ResourceGroupSearchResponse",
        description = "A collection of Resource Group entities found based on specific search criteria."
)
public class ResourceGroupSearchResponse extends AbstractMediaType {

    /**
     * Held as a Set, so in a hash-based set, groups that are equal by ResourceGroupMedia.equals
     * (id, name, resources and inherited state) are kept only once.
     */
    @JsonProperty("resource_groups")
    private Set<ResourceGroupMedia> resourceGroups;

    @Schema(description = "The list of resource groups that matched the provided identifiers.")
    public Set<ResourceGroupMedia> getResourceGroups() {
        return resourceGroups;
    }

    public void setResourceGroups(final Set<ResourceGroupMedia> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    @Override
    public boolean equals(final Object o) {
        // Requires exactly the same class and matching inherited state before comparing the
        // groups; the set comparison ignores order.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ResourceGroupSearchResponse that = (ResourceGroupSearchResponse) o;
        return Objects.equals(resourceGroups, that.resourceGroups);
    }

    @Override
    public int hashCode() {
        // Combines super.hashCode with the set, consistent with equals.
        return Objects.hash(super.hashCode(), resourceGroups);
    }

    /**
     * Sets the groups on this instance and returns it for chaining.
     */
    public ResourceGroupSearchResponse withResourceGroups(final Set<ResourceGroupMedia> resourceGroups) {
        setResourceGroups(resourceGroups);
        return this;
    }

}
