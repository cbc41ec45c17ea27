/*
 * Names each configuration entry by pairing the service that owns it with its key; the service
 * values are the same strings the CDS change consumer selects on.
 */
package com.vmware.vidm.usergroup.cds.constants;

public enum GlobalConfig {

    GLOBAL_RESILIENCY_CONFIG(ServiceNames.VIDM, "globalResiliencyConfiguration"),
    ORG_RESILIENCY_CONFIG(ServiceNames.VIDM, "orgResiliencyConfiguration"),
    BULK_SYNC_DISABLED_TENANTS(ServiceNames.VIDM, "bulkSyncDisabledTenants"),
    BULK_SYNC_TIMEOUT_IN_SECONDS(ServiceNames.VIDM, "bulkSyncRequestTimeoutInSeconds"),
    AUDIT_CRUD_ENABLED(ServiceNames.USER_GROUP, "auditCrudEnabled"),
    LATENCY_MONKEY_CONFIGURATION(ServiceNames.USER_GROUP, "latencyMonkeyConfiguration");

    /**
     * Either ServiceNames.VIDM or ServiceNames.USER_GROUP in every constant declared here.
     */
    private final String service;
    private final String name;

    GlobalConfig(String service, String name) {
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
