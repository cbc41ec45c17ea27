/*
 * Pairs a directory UUID with its display name as one entry of BrokerIdentityProviderMedia's
 * directory_list. The getters carry only schema annotations, so Jackson uses the default names id
 * and name.
 */
package com.vmware.vidm.federation.broker;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(description = "Represents a directory associated with the identity provider")
public class DirectoryTO {

    private UUID id;
    private String name;

    @Schema(description = "The unique identifier of the directory",
            example = "165178fc-acba-46d3-8a0a-6099ab71eb51")
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * READ_ONLY only in the schema; the empty-string case for an unknown id is described there,
     * and this class itself just stores what it is given.
     */
    @Schema(description = "User provided directory name. If the directory with this id is not found,"
            + " an empty string is returned",
            example = "my_dir 1",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Mutates and returns this same instance, so withId(x).withName(y) fills a single object.
     */
    public DirectoryTO withId(UUID id) {
        setId(id);
        return this;
    }

    public DirectoryTO withName(String name) {
        setName(name);
        return this;
    }
}
