package com.vmware.vidm.usergroup.cds.constants;

/**
 * Global feature flags read from the config service. Each entry pairs the owning service with the
 * flag name under which the value is stored and looked up.
 */
public enum GlobalFeatureFlags {

    BULK_SYNC_ENABLED(ServiceNames.VIDM, "bulkSyncEnabled");

    private final String service;
    private final String name;

    GlobalFeatureFlags(String service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getService() {
        return service;
    }
}
