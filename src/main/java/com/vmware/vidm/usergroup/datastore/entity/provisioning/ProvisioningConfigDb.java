/*
 * Every column is mapped through the getters, because @Id sits on a getter and JPA then uses
 * property access for the whole entity, so an annotation moved onto a field would be ignored. Rows
 * carry two keys: the sequence-generated integer that the repository uses as its key, and the UUID
 * that the data service looks a configuration up by, together with the tenant id. Version and date
 * columns are inherited, and three properties pass through converter classes.
 */
package com.vmware.vidm.usergroup.datastore.entity.provisioning;

import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.converters.AdapterConfigConverter;
import com.vmware.vidm.usergroup.datastore.converters.ProvisioningConnectionConverter;
import com.vmware.vidm.usergroup.datastore.converters.ResourceSelectionConverter;
import com.vmware.vidm.usergroup.datastore.entity.VersionedDb;
import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.AdapterConfig;
import com.vmware.vidm.usergroup.model.business.AdapterType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningConnection;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * A provisioning configuration of a tenant: the target system connection, the adapter settings
 * and the resources selected for provisioning, the last three held as JSON columns. The
 * sequence hands out blocks of 51 ids starting at 101. Version handling comes from VersionedDb.
 */
@Entity
@Table(name = "\"UGS_ProvisioningConfig\"")
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_ProvisioningConfig_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101)
public class ProvisioningConfigDb extends VersionedDb<ProvisioningConfig> implements ProvisioningConfig {

    /**
     * Repository key, assigned from the sequence when the row is first saved; on a new object it
     * stays null until then.
     */
    private Integer internalConfigId;
    private UUID id;
    private String tenantId;
    private String name;
    private AdapterType adapterType;
    /**
     * Both flags are primitives, so a new object starts with disabled and internal set to false,
     * and the columns are never written as null from this class.
     */
    private boolean disabled;
    private ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> connectionDetails;
    private AdapterConfig adapterConfig;
    private ResourcesSelection resourceSelection;
    private boolean internal;

    @Override
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @SuppressAudit
    public Integer getInternalConfigId() {
        return internalConfigId;
    }

    public void setInternalConfigId(Integer internalConfigId) {
        this.internalConfigId = internalConfigId;
    }

    /**
     * Because of updatable=false, the UUID chosen at creation stays: calling setId on a loaded
     * entity changes the object, but the column is left out of UPDATE statements and the stored
     * value is kept.
     */
    @Override
    @Column(updatable = false)
    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Also insert-only, so changing this value and saving does not move a configuration to another
     * tenant.
     */
    @Override
    @Column(updatable = false)
    @SuppressAudit
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored as the constant name, so reordering AdapterType constants keeps old rows readable,
     * while renaming or removing one breaks reading the rows that hold it.
     */
    @Override
    @Enumerated(EnumType.STRING)
    public AdapterType getAdapterType() {
        return adapterType;
    }

    @Override
    public void setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Held as JSON, secrets included as the caller set them.
     */
    @Override
    @Nullable
    @SuppressAudit
    @Convert(converter = ProvisioningConnectionConverter.class)
    public ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> getConnectionDetails() {
        return connectionDetails;
    }

    @Override
    public void setConnectionDetails(
            @Nullable ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    /**
     * AdapterConfigConverter turns the object into the column value on write and back into an
     * object on load.
     */
    @Override
    @Convert(converter = AdapterConfigConverter.class)
    public AdapterConfig getAdapterConfig() {
        return adapterConfig;
    }

    @Override
    public void setAdapterConfig(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    @Override
    @Convert(converter = ResourceSelectionConverter.class)
    public ResourcesSelection getResourceSelection() {
        return resourceSelection;
    }

    @Override
    public void setResourceSelection(ResourcesSelection resourceSelection) {
        this.resourceSelection = resourceSelection;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    @Override
    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
