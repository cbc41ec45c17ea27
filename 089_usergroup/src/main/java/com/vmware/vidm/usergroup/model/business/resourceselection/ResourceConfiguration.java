package com.vmware.vidm.usergroup.model.business.resourceselection;

/**
 * Whether one kind of resource is selected for provisioning. enabled starts as false, so a
 * configuration built without withEnabled, or read from JSON lacking "enabled", stays disabled.
 */
public class ResourceConfiguration {

    private boolean enabled = false;

    public ResourceConfiguration withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "ResourceConfiguration{enabled=" + enabled + "}";
    }
}
