package com.vmware.vidm.accesscontrol;

/**
 * Normalize a tenant URI to a stable representation used internally by the system.
 */
@FunctionalInterface
public interface TenantUriNormalizer {
    /**
     * Equivalent URLs should yield one string so internal lookups stay stable.
     */
    String normalize(String idsEndPointUrl);
}
