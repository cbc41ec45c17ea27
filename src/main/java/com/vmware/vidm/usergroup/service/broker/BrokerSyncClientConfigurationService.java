/*
 * Contract for creating sync-client credentials for a tenant's directory and for reading back a
 * directory's sync-client configuration, both returned as futures.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.usergroup.model.broker.BrokerSyncClientConfiguration;

import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface BrokerSyncClientConfigurationService {
   CompletableFuture<BrokerSyncClientConfiguration> generateCredentialsForSyncClient(RoutingContext context, String tenantId, UUID directoryUuid, @Valid BrokerSyncClientConfiguration brokerSyncClientConfiguration);
   CompletableFuture<BrokerSyncClientConfiguration> getSyncClient(String tenantId, UUID uuid);
}
