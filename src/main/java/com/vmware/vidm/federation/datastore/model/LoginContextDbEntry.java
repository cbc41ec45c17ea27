/*
 * Declares accessors for a stored login-context record: a UUID key, a tenant id string and the
 * context as a string.
 */
package com.vmware.vidm.federation.datastore.model;

import java.util.UUID;

public interface LoginContextDbEntry {
    public UUID getLoginContextId();
    public void setLoginContextId(UUID loginContextId);
    public String getTenantId();
    public void setTenantId(String tenantId);
    public String getLoginContext();
    public void setLoginContext(String loginContext);
}
