/*
 * Declares asynchronous storage access for per-tenant configuration. One method per model type
 * returns an object of that type for callers to fill in. Reads and writes return
 * CompletableFutures instead of blocking.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.AllUsersGroup;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface TenantConfigurationDataService {

    TenantConfiguration aTenantConfiguration();

    DeactivateJitUser aDeactivateJitUser();

    SigningKeyRotation aSigningKeyRotation();
    
    TokenRetention aTokenRetention();

    MaxTokenTtl aMaxTokenTtl();

    AllUsersGroup aAllUsersGroup();

    /**
     * The lookup can complete with an empty Optional, so callers must handle an absent
     * configuration.
     */
    CompletableFuture<Optional<TenantConfiguration>> get(String id);

    CompletableFuture<TenantConfiguration> update(TenantConfiguration tenantCfg);

}
