/*
 * Stores a login context string for a tenant, keyed by a UUID, in fed_LoginContext. Annotations
 * sit on the fields, so JPA reads and writes the fields directly and not through the accessors.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.vmware.vidm.federation.datastore.model.LoginContextDbEntry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "fed_LoginContext")
public class LoginContextDb implements LoginContextDbEntry {
    /**
     * No generator is declared, so the caller must assign this UUID before persisting.
     */
    @Id
    @Column(name = "loginContextId", nullable = false)
    private UUID loginContextId;
    @Column(name = "tenantId", nullable = false)
    private String tenantId;
    /**
     * Kept as an opaque string: this entity neither parses nor checks it, and all three columns
     * reject null.
     */
    @Column(name = "loginContext", nullable = false)
    private String loginContext;

    @Override
    public UUID getLoginContextId() {
        return loginContextId;
    }

    public void setLoginContextId(UUID loginContextId) {
        this.loginContextId = loginContextId;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLoginContext() {
        return this.loginContext;
    }

    public void setLoginContext(String loginContext) {
        this.loginContext = loginContext;
    }
}
