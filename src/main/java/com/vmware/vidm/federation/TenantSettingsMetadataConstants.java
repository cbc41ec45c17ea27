/*
 * Defines the permission strings for tenant settings. Actions take the prefix "tnts:", giving
 * "tnts:read" and "tnts:manage", and resources take the prefix "vrn:tnts:". All values are built
 * by concatenation, so each is a compile-time constant.
 */
package com.vmware.vidm.federation;

public class TenantSettingsMetadataConstants {
    public static final String SERVICE_NAME = "tenantsettings";
    public static final String SERVICE_PREFIX = "tnts";
    public static final String SERVICE_PREFIX_WITH_SEPARATOR = SERVICE_PREFIX + ":";

    public static final String IDENTITY_PROVIDERS_PREFIX = "idps";
    public static final String IDENTITY_PROVIDERS_PREFIX_WITH_SEPARATOR = IDENTITY_PROVIDERS_PREFIX + ":";


    public static final String ACTION_READ = SERVICE_PREFIX_WITH_SEPARATOR + "read";
    public static final String ACTION_MANAGE = SERVICE_PREFIX_WITH_SEPARATOR + "manage";

    /**
     * This private base is the prefix of every resource below: "vrn:tnts:*", "vrn:tnts:idps:" and
     * "vrn:tnts:idps:*".
     */
    private static final String RESOURCE_PREFIX_WITH_SEPARATOR = "vrn:" + SERVICE_PREFIX_WITH_SEPARATOR;

    // resources
    public static final String RESOURCE_TENANT_SETTINGS_ALL = RESOURCE_PREFIX_WITH_SEPARATOR + "*";
    public static final String RESOURCE_IDENTITY_PROVIDERS_WITH_SEPARATOR = RESOURCE_PREFIX_WITH_SEPARATOR + IDENTITY_PROVIDERS_PREFIX_WITH_SEPARATOR;
    public static final String RESOURCE_IDENTITY_PROVIDERS_ALL = RESOURCE_IDENTITY_PROVIDERS_WITH_SEPARATOR + "*";

    private TenantSettingsMetadataConstants() {
    }
}
