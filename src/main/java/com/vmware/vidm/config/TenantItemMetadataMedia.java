package com.vmware.vidm.config;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Metadata of a tenant config item: the base metadata, whether the value is sensitive, and the default value
 * tenants get until they set their own.
 */
@Schema(description = "Media Type for TenantItemMetadata")
public class TenantItemMetadataMedia extends BaseMetadataMedia<TenantItemMetadataMedia> {
    /**
     * Resolves to "application/vnd.vmware.vidm.cds.tenant.item.metadata+json".
     */
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME
            + ".tenant.item.metadata+json";

    private boolean sensitive;
    private String defaultValue;

    @Schema(description = "Metadata denotes whether item value is sensitive", example = "true")
    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public TenantItemMetadataMedia withSensitive(boolean sensitive) {
        this.setSensitive(sensitive);
        return this;
    }

    @Schema(description = "Default value of the item for tenants that have not set one", example = "8")
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public TenantItemMetadataMedia withDefaultValue(String defaultValue) {
        this.setDefaultValue(defaultValue);
        return this;
    }
}
