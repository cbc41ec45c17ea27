/*
 * Documents the SCIM meta block that BaseScimMedia exposes through getMeta: resource type,
 * creation and last-modified times as Calendar values, location URI and version. Every accessor is
 * marked read-only, so clients see these values but are not expected to send them.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Calendar;

@Schema(name = "MetaMedia", description = "The meta information of the resource")
public interface MetaMedia {

    @Schema(description = "The type of the resource", accessMode = Schema.AccessMode.READ_ONLY)
    String getResourceType();

    @Schema(description = "The date and time the resource was created", accessMode = Schema.AccessMode.READ_ONLY)
    Calendar getCreated();

    @Schema(description = "The date and time the resource was last modified", accessMode = Schema.AccessMode.READ_ONLY)
    Calendar getLastModified();

    @Schema(description = "The location (URI) of the resource", accessMode = Schema.AccessMode.READ_ONLY)
    URI getLocation();

    @Schema(description = "The version of the resource", accessMode = Schema.AccessMode.READ_ONLY)
    String getVersion();
}
