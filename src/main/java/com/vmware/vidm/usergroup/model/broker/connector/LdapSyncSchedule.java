package com.vmware.vidm.usergroup.model.broker.connector;

import java.time.LocalDateTime;

/**
 * The model of SyncSchedule
 *
 */
public interface LdapSyncSchedule {
    /**
     * Primitive int id, so it is never null; idSyncProfile below is a boxed Long and can be.
     */
    int getId();

    void setId(int id);

    String getSyncSchedule();

    void setSyncSchedule(String syncSchedule);

    default LdapSyncSchedule withSyncSchedule(String syncSchedule) {
        this.setSyncSchedule(syncSchedule);
        return this;
    }

    /**
     * Gets sync profile type tied to schedule - {@link String}
     *
     * @return - {@link String}
     */

    String getSyncProfileType();

    /**
     * Sets sync profile type tied to schedule - {@link String}
     *
     * @param type - {@link String}
     */
    void setSyncProfileType(String type);

    /**
     * Each with* default mutates this instance and returns it. Whatever the parameter is called,
     * the value goes to the setter the method is named for.
     */
    default LdapSyncSchedule withSyncProfileType(String id) {
        this.setSyncProfileType(id);
        return this;
    }

    /**
     * Get Id of sync profile tied to schedule  - {@link Long}
     *
     * @return - {@link Long}
     */
    Long getIdSyncProfile();

    /**
     * Set Id of sync profile tied to schedule  - {@link Long}
     *
     * @param idSyncProfile - {@link Long}
     */
    void setIdSyncProfile(Long idSyncProfile);

    default LdapSyncSchedule withIdSyncProfile(Long id) {
        this.setIdSyncProfile(id);
        return this;
    }

    /**
     * Get next sync time - {@link LocalDateTime}
     *
     * @return - {@link LocalDateTime}
     */
    LocalDateTime getNextSyncTime();

    /**
     * Set next sync time - {@link LocalDateTime}
     *
     * @param nextSyncTime - {@link LocalDateTime}
     */
    void setNextSyncTime(LocalDateTime nextSyncTime);

    default LdapSyncSchedule withNextSyncTime(LocalDateTime id) {
        this.setNextSyncTime(id);
        return this;
    }

    /**
     * Return if the sync was initiated by the service
     *
     * @return isServiceInitiatedSync
     */
    boolean isServiceInitiatedSync();

    /**
     * Set if the sync was initiated by the service
     *
     * @param isServiceInitiatedSync - boolean
     */
    void setServiceInitiatedSync(boolean isServiceInitiatedSync);

    /**
     * Chaining form of setServiceInitiatedSync: it calls that setter and returns this instance.
     */
    default LdapSyncSchedule setIsServiceInitiatedSync(boolean isServiceInitiatedSync) {
        this.setServiceInitiatedSync(isServiceInitiatedSync);
        return this;
    }
}
