/*
 * Holds the descriptive metadata of a configuration item (owning service, name, description and
 * three switches) as a bean whose getters carry OpenAPI schema annotations. Each property has a
 * plain setter plus a with-method that calls the setter and returns the object cast to T, so
 * chained calls keep the subclass type.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * T must be the concrete subclass itself, as in class X extends BaseMetadataMedia<X>. The cast to
 * T is erased at runtime, so a wrong T fails with ClassCastException only where the caller assigns
 * the chained result.
 */
public abstract class BaseMetadataMedia<T> extends AbstractMediaType {
    private String service;
    private String name;
    private String description;
    /**
     * The three booleans are primitives, so a new instance starts with all of them false, whatever
     * the schema annotations list as a default.
     */
    private boolean overridable;
    private boolean auditable;
    private boolean notifiable;

    @Schema(description = "The service to which tenant item metadata belongs to. Case-insensitive", required = true, example = "analytics")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    public T withService(String service) {
        this.setService(service);
        return (T) this;
    }

    @Schema(description = "Item name", required = true, example = "tenant.password.policy.maxLength")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T withName(String name) {
        this.setName(name);
        return (T) this;
    }

    @Schema(description = "Item description", example = "This represents the tenant password policy ")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SuppressWarnings("unchecked")
    public T withDescription(String description) {
        this.setDescription(description);
        return (T) this;
    }

    @Schema(description = "Is the item value overridable per-tenant", example = "true")
    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }

    @SuppressWarnings("unchecked")
    public T withOverridable(boolean overridable) {
        this.setOverridable(overridable);
        return (T) this;
    }

    @Schema(description = "Should changes to the item be audited", defaultValue = "true", example = "true")
    public boolean isAuditable() {
        return auditable;
    }

    public void setAuditable(boolean auditable) {
        this.auditable = auditable;
    }

    @SuppressWarnings("unchecked")
    public T withAuditable(boolean auditable) {
        this.setAuditable(auditable);
        return (T) this;
    }

    @Schema(description = "Should a CdsCHangeEVent notification be sent when this item's value is changed", defaultValue = "true", example = "true")
    public boolean isNotifiable() {
        return notifiable;
    }

    public void setNotifiable(boolean notifiable) {
        this.notifiable = notifiable;
    }

    @SuppressWarnings("unchecked")
    public T withNotifiable(boolean notifiable) {
        this.setNotifiable(notifiable);
        return (T) this;
    }
}
