/*
 * The provisioning config resource: name, adapter type, connection and authentication details,
 * adapter settings, a disabled flag and resource selection. Jackson fills it through the setters.
 * The @Valid getters cascade Bean Validation into the nested connection, adapter config and
 * resource selection objects, so validating this object checks the whole tree. The with methods
 * change this instance and return it for chained building.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningConfigMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.provisioning.config+json";

    private UUID id;
    private String name;
    private AdapterType adapterType;
    /**
     * The wildcard type lets any authentication subclass be stored. getConnectionDetails casts it
     * to whatever C the caller expects.
     */
    private ProvisioningConnectionTO<? extends AbstractAuthenticationDetailsTO> connectionDetails;
    private AdapterConfigTO adapterConfig;
    /**
     * Primitive, so an omitted value is false, meaning the config is enabled.
     */
    private boolean disabled;
    private ResourcesSelectionTO resourceSelection;

    public ProvisioningConfigMedia() {
        super();
    }

    /**
     * Sets only the two required identity fields. The connection, adapter config and selection
     * stay null until set.
     */
    public ProvisioningConfigMedia(String name, AdapterType adapterType) {
        super();
        this.name = name;
        this.adapterType = adapterType;
    }

    /**
     * The schema documents null as meaning a new config that has not yet been given an id.
     */
    @Schema(description = "Config UUID - uniquely identifies this Config. Blank for a new one.", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Schema(description = "Config name.", requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 128)
    @NotBlank(message = "provisioning.config.name.required")
    @FriendlyNameConstraint(max = 128, message = "provisioning.config.name.invalid")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Schema(description = "Adapter type. Adapter type cannot be modified once created.", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull(message = "provisioning.config.adapter.type.required")
    public AdapterType getAdapterType() {
        return adapterType;
    }

    public void setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
    }

    @Schema(description = "Details on how to connect and authenticate to target system")
    @Valid
    public <C extends AbstractAuthenticationDetailsTO> ProvisioningConnectionTO<C> getConnectionDetails() {
        return (ProvisioningConnectionTO<C>) connectionDetails;
    }

    public void setConnectionDetails(ProvisioningConnectionTO<? extends AbstractAuthenticationDetailsTO> connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    @Schema(description = "Adapter specific definition of attribute and identifier mapping to target system")
    @Valid
    public AdapterConfigTO getAdapterConfig() {
        return adapterConfig;
    }

    public void setAdapterConfig(AdapterConfigTO adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    /**
     * Named getDisabled rather than isDisabled. Jackson accepts a get prefix on a boolean, so the
     * JSON property is still "disabled".
     */
    @Schema(
            description = "Provisioning Config status.",
            defaultValue = "false")
    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Schema(description = "Resource Selection for every type of resource")
    @Valid
    public ResourcesSelectionTO getResourceSelection() {
        return resourceSelection;
    }

    /**
     * The parameter name differs from the field, but the value lands in resourceSelection, the
     * same field the getter and withResourceSelection use.
     */
    public void setResourceSelection(ResourcesSelectionTO resourceSelectionTO) {
        this.resourceSelection = resourceSelectionTO;
    }

    /**
     * Returns ProvisioningConfigMedia, so calling this on a ProvisioningConfigInternalMedia gives
     * back the base type in a chain.
     */
    public ProvisioningConfigMedia withConnectionDetails(final ProvisioningConnectionTO<? extends AbstractAuthenticationDetailsTO> connectionDetails) {
        this.connectionDetails = connectionDetails;
        return this;
    }

    public ProvisioningConfigMedia withAdapterConfig(final AdapterConfigTO adapterConfig) {
        this.adapterConfig = adapterConfig;
        return this;
    }

    public ProvisioningConfigMedia withDisabled(final boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public ProvisioningConfigMedia withId(UUID id) {
        this.id = id;
        return this;
    }

    public ProvisioningConfigMedia withName(String name) {
        this.name = name;
        return this;
    }

    public ProvisioningConfigMedia withAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
        return this;
    }

    public ProvisioningConfigMedia withResourceSelection(ResourcesSelectionTO resourceSelection) {
        this.resourceSelection = resourceSelection;
        return this;
    }

}
