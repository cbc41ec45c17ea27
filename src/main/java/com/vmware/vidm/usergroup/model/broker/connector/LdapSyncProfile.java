/*
 * Describes a sync profile and extends Versioned with itself as the type argument. It has six
 * properties: a numeric id, a tenant id, a UUID, a sync provider id, a schedule string and a sync
 * result db string. Each has a getter, a setter and a with-variant. The with-variant calls the
 * setter on the same instance and returns it typed as LdapSyncProfile, so a chain of calls keeps
 * the interface type.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.Versioned;

import java.util.UUID;

/**
 * The model of SyncProfile
 *
 */
public interface LdapSyncProfile extends Versioned<LdapSyncProfile> {
    Long getIdSyncProfile();

    void setIdSyncProfile(Long idSyncProfile);

    default LdapSyncProfile withIdSyncProfile(Long idSyncProfile) {
        this.setIdSyncProfile(idSyncProfile);
        return this;
    }

    String getTenantId();

    void setTenantId(String tenantId);

    default LdapSyncProfile withTenantId(String tenantId) {
        this.setTenantId(tenantId);
        return this;
    }

    UUID getUuid();

    void setUuid(UUID uuid);

    default LdapSyncProfile withUuid(UUID uuid) {
        this.setUuid(uuid);
        return this;
    }

    Integer getSyncProviderId();

    /**
     * Although the argument is named syncProfileId, the value is stored and read back as the sync
     * provider id.
     */
    void setSyncProviderId(Integer syncProfileId);

    default LdapSyncProfile withSyncProviderId(Integer syncProfileId) {
        this.setSyncProviderId(syncProfileId);
        return this;
    }

    /**
     * Unlike the SyncSchedule class, the schedule here is held as a single String.
     */
    String getSyncSchedule();

    void setSyncSchedule(String syncSchedule);

    default LdapSyncProfile withSyncSchedule(String syncSchedule) {
        this.setSyncSchedule(syncSchedule);
        return this;
    }

    String getSyncResultDb();

    void setSyncResultDb(String syncResultDb);

    default LdapSyncProfile withSyncResultDb(String syncResultDb) {
        this.setSyncResultDb(syncResultDb);
        return this;
    }
}
