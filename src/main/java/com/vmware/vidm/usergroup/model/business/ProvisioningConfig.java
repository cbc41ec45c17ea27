/*
 * Defines the contract for a provisioning configuration: name, adapter type and adapter config,
 * disabled and internal flags, nullable connection details and a resource selection, layered on
 * the identity, tenant and version interfaces. The with-methods are defaults that call the
 * matching setter and return this, which lets fill chain them. fill copies a new state from
 * another config into this one, merging connection details instead of replacing them, so values
 * the incoming connection leaves empty, such as an encrypted token, can be kept.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters count as non-null unless marked Nullable, as the connection-details parameters are.
 */
@ParametersAreNonnullByDefault
public interface ProvisioningConfig extends Identifiable<ProvisioningConfig>, TenantEntity<ProvisioningConfig>,
        Versioned<ProvisioningConfig> {

    String getName();

    void setName(final String name);

    AdapterType getAdapterType();

    void setAdapterType(final AdapterType adapterType);

    boolean isDisabled();

    void setDisabled(boolean disabled);

    @Valid
    @Nullable
    ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> getConnectionDetails();

    AdapterConfig getAdapterConfig();

    void setAdapterConfig(AdapterConfig adapterConfig);

    ResourcesSelection getResourceSelection();

    void setResourceSelection(ResourcesSelection resourceSelection);

    boolean isInternal();

    void setInternal(boolean internal);

    Integer getInternalConfigId();

    default ProvisioningConfig withInternal(final boolean internal) {
        setInternal(internal);
        return this;
    }

    default ProvisioningConfig withResourceSelection(@NotNull ResourcesSelection resourceSelection) {
        setResourceSelection(resourceSelection);
        return this;
    }

    void setConnectionDetails(
            @Nullable ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> connectionDetails);

    default ProvisioningConfig withName(final String configName) {
        setName(configName);
        return this;
    }

    default ProvisioningConfig withAdapterType(final AdapterType adapterType) {
        setAdapterType(adapterType);
        return this;
    }

    /**
     * Takes a Boolean but setDisabled takes a primitive, so passing null throws
     * NullPointerException on unboxing.
     */
    default ProvisioningConfig withDisabled(final Boolean disabled) {
        setDisabled(disabled);
        return this;
    }

    default ProvisioningConfig withConnectionDetails(
            @Nullable ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> provisioningConnection) {
        setConnectionDetails(provisioningConnection);
        return this;
    }

    default ProvisioningConfig withAdapterConfig(@NotNull AdapterConfig adapterConfig) {
        setAdapterConfig(adapterConfig);
        return this;
    }

    /**
     * Mutates and returns this. Name, disabled flag, adapter config and resource selection come
     * from the argument, while adapter type, internal flag and identity stay as they are. If this
     * has no connection details, the argument's are taken as they are; otherwise this connection's
     * fill merges them, and that returns null when the argument has none, so this config's
     * connection is cleared.
     */
    default ProvisioningConfig fill(ProvisioningConfig from) {
        return this.withName(from.getName())
                .withDisabled(from.isDisabled())
                .withConnectionDetails(this.getConnectionDetails() == null
                        ? from.getConnectionDetails()
                        : this.getConnectionDetails().fill(Optional.ofNullable(from.getConnectionDetails())))
                .withAdapterConfig(from.getAdapterConfig())
                .withResourceSelection(from.getResourceSelection());
    }
}
