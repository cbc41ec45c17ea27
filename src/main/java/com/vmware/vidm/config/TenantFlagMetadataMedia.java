package com.vmware.vidm.config;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Metadata of a tenant feature flag: the base metadata and whether the flag is on for tenants that have not
 * set it.
 */
@Schema(description = "Media Type for TenantFlagMetadata")
public class TenantFlagMetadataMedia extends BaseMetadataMedia<TenantFlagMetadataMedia> {
    /**
     * Resolves to "application/vnd.vmware.vidm.cds.tenant.flag.metadata+json".
     */
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME
            + ".tenant.flag.metadata+json";

    private Boolean defaultValue;

    @Schema(description = "Default value of the flag for tenants that have not set one", example = "false")
    public Boolean getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public TenantFlagMetadataMedia withDefaultValue(Boolean defaultValue) {
        this.setDefaultValue(defaultValue);
        return this;
    }
}
