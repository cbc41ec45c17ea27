/*
 * Chooses for each tenant whether user and group lookups go to the User Group service or to the
 * SaaS SCIM operations. The choice comes from a property that can enable the service for all
 * tenants, and otherwise from a per-tenant configuration flag.
 */
package com.vmware.vidm.accesscontrol.gateway;

import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.operations.usergroup.SaasScimStopGapOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.UserGroupScimOperations;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserGroupSourceProvider {
    private final SaasScimStopGapOperations saasScimStopGapOperations;
    private final UserGroupScimOperations userGroupScimOperations;
    private final TenantConfigProvider tenantConfigProvider;
    /**
     * Read from usergroup.query.source and defaulting to remote_saas; any value other than
     * remote_usergroup leaves the choice to each tenant's configuration.
     */
    private final String userGroupQuerySource;

    @Autowired
    public UserGroupSourceProvider(@Autowired(required = false) SaasScimStopGapOperations saasScimStopGapOperations,
                                   UserGroupScimOperations userGroupScimOperations,
                                   TenantConfigProvider tenantConfigProvider,
                                   @Value(("${usergroup.query.source:remote_saas}")) String userGroupQuerySource) {
        this.saasScimStopGapOperations = saasScimStopGapOperations;
        this.userGroupScimOperations = userGroupScimOperations;
        this.tenantConfigProvider = tenantConfigProvider;
        this.userGroupQuerySource = userGroupQuerySource;
    }

    /**
     * The tenant flag is read through Boolean.valueOf, so a missing value or anything other than
     * "true" in any case counts as disabled.
     */
    public CompletableFuture<Boolean> isUserGroupServiceEnabled(@Nonnull String tenantId) {
        // userGroupQuerySource = remote_usergroup enables the User Group service for every tenant.
        if (userGroupQuerySource.equalsIgnoreCase("remote_usergroup")) {
            return CompletableFuture.completedFuture(true);
        } else {
            return tenantConfigProvider.fetchTenantConfig(tenantId,
                                                          "orgEnableUserGroupServiceIntegration")
                                       .thenApply(Boolean::valueOf);
        }
    }

    /**
     * Returns the operations for the tenant's source. Because the SaaS operations bean is
     * optional, a tenant without the service gets null when that bean is absent.
     */
    public CompletableFuture<ScimOperations> getUserGroupSourceForTenant(@Nonnull String tenantId) {
        return isUserGroupServiceEnabled(tenantId).thenApply(userGroupServiceEnabled -> {
            if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                return userGroupScimOperations;
            }
            return saasScimStopGapOperations;
        });
    }
}
