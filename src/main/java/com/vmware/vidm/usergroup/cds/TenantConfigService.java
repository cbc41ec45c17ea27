/*
 * Looks up a tenant's resiliency configuration by handing the tenant config provider the
 * ORG_RESILIENCY_CONFIG key, the tenant id and the target type, so callers get an Optional rather
 * than a raw value.
 */
package com.vmware.vidm.usergroup.cds;

import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;
import com.vmware.vidm.usergroup.cds.constants.GlobalConfig;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantConfigService {

    private final TenantConfigProviderUgs tenantConfigProviderUgs;

    @Autowired
    public TenantConfigService(final TenantConfigProviderUgs tenantConfigProviderUgs) {
        this.tenantConfigProviderUgs = tenantConfigProviderUgs;
    }

    /**
     * An empty result from the provider is passed straight through to the caller.
     */
    public Optional<ResiliencyConfiguration> getTenantResiliencyConfiguration(final String tenantId) {
        return tenantConfigProviderUgs.getTenantConfigurationValue(GlobalConfig.ORG_RESILIENCY_CONFIG, tenantId, ResiliencyConfiguration.class);
    }
}
