package com.vmware.vidm.accesscontrol;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Tenant alias service used when the tenant service is disabled; returns the tenant id unchanged.
 */
@Service
@ConditionalOnProperty(name = "accesscontrol.tenant.service.disabled", havingValue = "true")
public class NoOpTenantAliasServiceImpl implements TenantAliasService {
    @Override
    public String fetchTenantName(String tenantId) { 
        return tenantId;
    }

    /**
     * With no tenant service, there is no separate alias, so the tenant id stands in for it. Null
     * input gives null.
     */
    @Override
    public String fetchAliasForTenant(String tenantId) {
        return tenantId;
    }
}
