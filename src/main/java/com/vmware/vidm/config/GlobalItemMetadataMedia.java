/*
 * Describes a global configuration item: owning service, name, description, whether value changes
 * are audited or notified, and whether the value is sensitive. Unlike the generic
 * BaseMetadataMedia it has no overridable switch and adds sensitive. Its with-methods return
 * GlobalItemMetadataMedia directly, so no self-type cast is involved; each calls the matching
 * setter and returns this for chaining.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for GlobalItemMetadata")
public class GlobalItemMetadataMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME
            + ".global.item.metadata+json";

    private String service;
    private String name;
    private String description;
    /**
     * All three flags are primitives and start false, so an item counts as not audited, not
     * notified and not sensitive until they are set.
     */
    private boolean auditable;
    private boolean notifiable;
    private boolean sensitive;

    @Schema(description = "The service to which global item metadata belongs to. Case-insensitive",
            required = true, example = "analytics")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Routes through the setter, so an override of setService also covers chained building.
     */
    public GlobalItemMetadataMedia withService(String service) {
        this.setService(service);
        return this;
    }

    @Schema(description = "Metadata item name", required = true, example = "traceUseCaseConfig")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GlobalItemMetadataMedia withName(String name) {
        this.setName(name);
        return this;
    }

    @Schema(description = "Metadata description",
            example = "This represents the configuration of trace use cases")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GlobalItemMetadataMedia withDescription(String description) {
        this.setDescription(description);
        return this;
    }

    @Schema(description = "Metadata denotes whether item value changes are audited", example = "true")
    public boolean isAuditable() {
        return auditable;
    }

    public void setAuditable(boolean auditable) {
        this.auditable = auditable;
    }

    public GlobalItemMetadataMedia withAuditable(boolean auditable) {
        this.setAuditable(auditable);
        return this;
    }

    @Schema(description = "Metadata denotes whether item value changes are notified", example = "true")
    public boolean isNotifiable() {
        return notifiable;
    }

    public void setNotifiable(boolean notifiable) {
        this.notifiable = notifiable;
    }

    public GlobalItemMetadataMedia withNotifiable(boolean notifiable) {
        this.setNotifiable(notifiable);
        return this;
    }

    @Schema(description = "Metadata denotes whether item value is sensitive", example = "true")
    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    /**
     * Example: new
     * GlobalItemMetadataMedia().withService("analytics").withName("traceUseCaseConfig").withSensitive(true)
     * leaves auditable and notifiable false.
     */
    public GlobalItemMetadataMedia withSensitive(boolean sensitive) {
        this.setSensitive(sensitive);
        return this;
    }
}
