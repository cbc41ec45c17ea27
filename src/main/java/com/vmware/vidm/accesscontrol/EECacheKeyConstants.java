/*
 * Holds cache key patterns for OAuth2 app templates and clients, whose braced placeholders name a
 * tenant id and an object id.
 */
package com.vmware.vidm.accesscontrol;

public class EECacheKeyConstants {
    public static final String EECACHE_OAUTH2APPTEMPLATE_KEY_PATTERN = "OAT--ACS--{x-tenant-id}--{id}";
    public static final String EECACHE_OAUTH2CLIENT_KEY_PATTERN = "OAC--ACS--{x-tenant-id}--{id}";

    private EECacheKeyConstants() {
        throw new IllegalStateException("Utility class");
    }
}
