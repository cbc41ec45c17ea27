/*
 * Contract for a processor that performs one provisioning-type switch on a broker directory and
 * reports the outcome as a response.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;

public interface  BrokerDirectorySwitchProvisioningProcessor {

    BrokerDirectorySwitchProvisioningResponse execute(final BrokerDirectorySwitchProvisioningRequest request,
                                                      final BrokerDirectory brokerDirectory);
}
