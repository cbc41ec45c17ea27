package com.vmware.vidm.usergroup.provisioning.connection;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;

import java.util.concurrent.CompletableFuture;

/**
 * Tests connection to the end point of a provisioning configuration for the given tenant.
 */
public interface ConnectionTester {
  /**
   * Completes with no value. Success or failure is carried only by normal or exceptional
   * completion.
   */
  CompletableFuture<Void> testConnection(final ProvisioningConfig adapterJobConfigBussObj, final String tenantId);
}
