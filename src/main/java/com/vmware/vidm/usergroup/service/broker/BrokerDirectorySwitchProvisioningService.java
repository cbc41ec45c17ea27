/*
 * Declares one asynchronous operation that takes a directory switch provisioning request and
 * completes with its response.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;

import java.util.concurrent.CompletableFuture;

public interface BrokerDirectorySwitchProvisioningService {

    CompletableFuture<BrokerDirectorySwitchProvisioningResponse> handleSwitchProvisioning(
            final BrokerDirectorySwitchProvisioningRequest request);
}
