/*
 * Extends the public provisioning config with two flags for internal consumers and a separate
 * media type. Both flags are primitive, so they are false when absent from the JSON. The with
 * methods here change this instance and return it as the subclass type. The inherited with methods
 * return ProvisioningConfigMedia, so a chain keeps this type only if these methods come last.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningConfigInternalMedia extends ProvisioningConfigMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";

    /**
     * Marked read-only in the API schema, but this class still lets any caller set it through
     * setInternal or withInternal.
     */
    private boolean internal;
    /**
     * Defaults to false, which matches the schema default.
     */
    private boolean includeVcsDirectory;

    public ProvisioningConfigInternalMedia() {
        super();
    }

    public ProvisioningConfigInternalMedia(String name, AdapterType adapterType) {
        super(name, adapterType);
    }

    @Schema(description = "Whether it is an internal consumer", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isInternal() {
        return this.internal;
    }


    @Schema(description = "Whether to include resource belonging to vcs directory", defaultValue = "false")
    public boolean isIncludeVcsDirectory() {
        return this.includeVcsDirectory;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public void setIncludeVcsDirectory(boolean includeVcsDirectory) {
        this.includeVcsDirectory = includeVcsDirectory;
    }

    public ProvisioningConfigInternalMedia withInternal(boolean internal) {
        this.internal = internal;
        return this;
    }

    public ProvisioningConfigInternalMedia withIncludeVcsDirectory(boolean includeVcsDirectory) {
        this.includeVcsDirectory = includeVcsDirectory;
        return this;
    }

}
