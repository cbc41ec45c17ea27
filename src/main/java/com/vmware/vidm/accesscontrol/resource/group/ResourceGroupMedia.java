/*
 * Represents a resource group made of an optional id, a required name and a non-empty set of typed
 * resource entries. Validation bounds the id's length and characters and requires the name. It
 * also cascades into each entry, so that entry's own type and values rules apply too. Equality
 * covers the inherited state and all three fields, and the with methods chain setters on the same
 * instance.
 */
package com.vmware.vidm.accesscontrol.resource.group;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Objects;
import java.util.Set;

@Schema(
        name = "ResourceGroupMedia",
        description = "Represents a resource group"
)
public class ResourceGroupMedia extends AbstractMediaType {

    /**
     * Allows letters, digits, hyphen, underscore, dot, @ and space, and the * also accepts an
     * empty string: "rg_01 prod" passes and "rg#1" fails.
     */
    public static final String RESOURCE_GROUP_ALLOWED_CHARS_PATTERN = "^[a-zA-Z0-9-_.@ ]*$";

    public static final String MEDIA_TYPE =
            "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json";

    @Size(max = 63, message = "resource.group.invalid.id.length")
    @Pattern(regexp = RESOURCE_GROUP_ALLOWED_CHARS_PATTERN, message = "resource.group.invalid.id")
    private String id;

    /**
     * A null, empty or all-space name fails; 1000 characters pass and 1001 fail.
     */
    @NotBlank(message = "resource.group.required.name")
    @Size(max = 1000, message = "resource.group.invalid.name.length")
    private String name;

    @NotEmpty(message = "resource.group.required.resources")
    private Set<@Valid @NotNull(message = "resource.group.required.resources") ResourceGroupEntryMedia> resources;

    @Schema(description = "The id of the resource group", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Schema(description = "The name of the resource group", example = "<resource_group_name>")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Schema(description = "The resources of the resource group, grouped by type",
            example = """
                    [
                      {
                        "type": "nsx",
                        "values": ["res1", "res2"]
                      },
                      {
                        "type": "vm",
                        "values": ["vm1", "vm2", "vm3"]
                      }
                    ]
                    """)
    public Set<ResourceGroupEntryMedia> getResources() {
        return resources;
    }

    public void setResources(final Set<ResourceGroupEntryMedia> resources) {
        this.resources = resources;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ResourceGroupMedia that = (ResourceGroupMedia) o;
        // resources is compared as a Set, so entry order does not matter, and entries match by
        // their type and values.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(resources, that.resources);
    }

    @Override public int hashCode() {
        return Objects.hash(super.hashCode(), id, name, resources);
    }

    public ResourceGroupMedia withId(final String id) {
        setId(id);
        return this;
    }

    public ResourceGroupMedia withName(final String name) {
        setName(name);
        return this;
    }

    public ResourceGroupMedia withResources(final Set<ResourceGroupEntryMedia> resources) {
        setResources(resources);
        return this;
    }
}
