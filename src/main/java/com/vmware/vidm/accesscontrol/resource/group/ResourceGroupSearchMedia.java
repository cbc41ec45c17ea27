/*
 * Request body listing the resource group ids to search for, validated to hold between 1 and 20
 * non-blank ids.
 */
package com.vmware.vidm.accesscontrol.resource.group;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.Objects;
import java.util.Set;

@Schema(
        name = "ResourceGroupSearchMedia",
        description = "Represents the request payload for searching one or more resource groups by "
                + "their unique identifiers."
)
public class ResourceGroupSearchMedia extends AbstractMediaType {

    @Size(max = 20, message = "resource.group.invalid.ids.length")
    @NotEmpty(message = "resource.group.ids.not.empty")
    private Set<@Valid @NotBlank(message = "resource.group.id.blank.not.allowed") String> ids;

    @Schema(description = "A set of unique identifiers for the resource groups to be searched.", example =
            """
            ["a1b2c3d4-e5f6-7890-1234-567890abcdef", "my_custom_rg_id"]"""
    )
    public Set<String> getIds() {
        return ids;
    }

    public void setIds(final Set<String> ids) {
        this.ids = ids;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares only ids and does not consult the inherited state.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceGroupSearchMedia that = (ResourceGroupSearchMedia) o;
        return Objects.equals(ids, that.ids);
    }

    @Override
    public int hashCode() {
        // Uses only ids, matching equals; a null set hashes to 0.
        return Objects.hashCode(ids);
    }

    /**
     * Sets ids on this instance and returns it for chaining.
     */
    public ResourceGroupSearchMedia withIds(final Set<String> ids) {
        setIds(ids);
        return this;
    }

}
