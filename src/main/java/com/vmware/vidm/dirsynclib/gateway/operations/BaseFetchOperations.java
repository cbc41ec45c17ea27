/*
 * Declares an asynchronous lookup of one named configuration parameter for a tenant, completing
 * with a ConfigParameter.
 */
package com.vmware.vidm.dirsynclib.gateway.operations;

import com.vmware.horizon.tenant.rest.media.ConfigParameter;

import java.util.concurrent.CompletableFuture;

public interface BaseFetchOperations {
    CompletableFuture<ConfigParameter> getOrgConfigParam(String tenantId, String configParamName);
}
