/*
 * Checks a requested provisioning-type switch against the processor factory's allowed transitions
 * and throws a transition exception naming both types when the pair is not allowed.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningTransitionException;

import org.springframework.stereotype.Component;

@Component
public class BrokerDirectorySwitchProvisioningValidator {

    private final BrokerDirectorySwitchProvisioningProcessorFactory processorFactory;

    public BrokerDirectorySwitchProvisioningValidator(final BrokerDirectorySwitchProvisioningProcessorFactory strategyFactory) {
        this.processorFactory = strategyFactory;
    }

    /**
     * Returns normally when the switch is allowed; otherwise the exception carries the enum names
     * of the current and target types.
     */
    public void validate(final ProvisioningType currentProvisioningType, final ProvisioningType targetProvisioningType) {
        if (!this.processorFactory.isTransitionAllowed(currentProvisioningType, targetProvisioningType)) {
            throw new BrokerDirectorySwitchProvisioningTransitionException()
                    .forInvalidProvisioningTypeTransitionException(currentProvisioningType.name(), targetProvisioningType.name());
        }
    }

}
