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

    /**
     * ResourcesSelection compares its users and groups by value: without it, each loaded provisioning configuration
     * counts as changed and is written back (a new version) at every read.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && enabled == ((ResourceConfiguration) o).enabled);
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(enabled);
    }

    @Override
    public String toString() {
        return "ResourceConfiguration{enabled=" + enabled + "}";
    }
}
