/*
 * Ties an entity to a tenant id, with a chainable withTenantId that returns this as T.
 */
package com.vmware.vidm.usergroup.model;

public interface TenantEntity<T extends TenantEntity> {

    String getTenantId();

    void setTenantId(String tenantId);

    default T withTenantId(String tenantId) {
        setTenantId(tenantId);
        return (T) this;
    }
}
