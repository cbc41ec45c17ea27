package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Supplies a tenant's org networks to the network range evaluator.
 */
@FunctionalInterface
public interface OrgNetworkProvider {

    CompletableFuture<List<OrgNetwork>> getOrgNetworks(String tenantId);
}
