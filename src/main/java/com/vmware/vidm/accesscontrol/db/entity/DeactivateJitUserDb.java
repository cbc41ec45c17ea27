/*
 * Setting for deactivating JIT users: an enabled flag and a dormancy threshold. It is stored as
 * JSON through the auto-applied converter, and the fluent wither methods return this for chaining.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;

/**
 * Unknown JSON fields are skipped here as well as by the shared converter's mapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeactivateJitUserDb implements DeactivateJitUser {

    /**
     * The Boolean can be null when absent, but the int threshold defaults to 0.
     */
    private Boolean enabled;
    private int dormancyThreshold;


    public Boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getDormancyThreshold() {
        return dormancyThreshold;
    }
    public void setDormancyThreshold(int threshold) {
        this.dormancyThreshold = threshold;
    }

    public DeactivateJitUserDb withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    /**
     * Despite the "interval" name, this sets the dormancy threshold.
     */
    public DeactivateJitUserDb withDormancyInterval(int interval) {
        setDormancyThreshold(interval);
        return this;
    }
}
