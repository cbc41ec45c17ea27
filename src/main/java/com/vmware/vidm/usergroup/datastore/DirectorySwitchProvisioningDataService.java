/*
 * Declares a single rollback that takes an operation tracker and returns void rather than a
 * CompletableFuture.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;

public interface DirectorySwitchProvisioningDataService {
    void rollback(
            final BrokerDirectorySwitchProvisioningOperationTracker operationTracker
    );
}
