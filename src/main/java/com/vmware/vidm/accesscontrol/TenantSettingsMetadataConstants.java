/*
 * Builds tenant-settings policy identifiers from the tnts prefix: the actions tnts:read and
 * tnts:manage, and the all-resources wildcard vrn:tnts:*.
 */
package com.vmware.vidm.accesscontrol;

public class TenantSettingsMetadataConstants {
    private TenantSettingsMetadataConstants() {}

    public static final String SERVICE_NAME = "tenantsettings";
    public static final String SERVICE_PREFIX = "tnts";

    /**
     * Every action value starts with tnts:, and the resource prefix adds vrn: before the same
     * service prefix.
     */
    public static final String SERVICE_PREFIX_WITH_SEPARATOR = SERVICE_PREFIX + ":";

    // ----------------------------------------
    // Actions
    // ----------------------------------------
    public static final String ACTION_READ = SERVICE_PREFIX_WITH_SEPARATOR + "read";
    public static final String ACTION_MANAGE = SERVICE_PREFIX_WITH_SEPARATOR + "manage";

    // ----------------------------------------
    // Resources
    // ----------------------------------------
    private static final String RESOURCE_PREFIX_WITH_SEPARATOR = "vrn:" + SERVICE_PREFIX + ":";
    /**
     * Resolves to vrn:tnts:*; its prefix constant is private, so callers see only this combined
     * value.
     */
    public static final String RESOURCE_TENANT_SETTINGS_ALL = RESOURCE_PREFIX_WITH_SEPARATOR + "*";
}
