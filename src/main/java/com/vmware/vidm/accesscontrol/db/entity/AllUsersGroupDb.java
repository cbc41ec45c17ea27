package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.AllUsersGroup;

/**
 * Stored form of the all-users group setting, kept as JSON in the tenant configuration (see
 * JpaAllUsersGroupConverter).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AllUsersGroupDb implements AllUsersGroup {

    /**
     * Boxed, so enabled stays null when the stored JSON omits it.
     */
    private Boolean enabled;

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public AllUsersGroupDb withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }
}
