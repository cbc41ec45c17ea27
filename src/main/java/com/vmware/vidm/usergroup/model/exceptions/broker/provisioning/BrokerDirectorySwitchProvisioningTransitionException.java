/*
 * Describes failures while moving a broker directory from one provisioning type to another, as a
 * MultiFormattableRuntimeException built from FormattableImpl entries. Each for... method wraps
 * one message key in a new FormattableImpl, adding parameters only in the invalid transition case,
 * hands it to withFormatable and returns the result cast to this class. The methods are instance
 * methods, so a caller first constructs the exception through its implicit no-argument constructor
 * and then calls them on it.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.provisioning;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception during switching provisioning.
 */
public class BrokerDirectorySwitchProvisioningTransitionException extends MultiFormattableRuntimeException {

    public static final String INVALID_PROVISIONING_TYPE_TRANSITION = "invalid.provisioning.type.transition";
    public static final String FAILED_TO_RESOLVE_PROVISIONING_TYPE = "failed.to.resolve.provisioning.type";
    public static final String FAILED_TO_RESOLVE_DIRECTORY_TYPE = "failed.to.resolve.directory.type";
    public static final String NOT_CONFIGURED_SWITCH_PROVISIONING_PROCESSOR
            = "not.configured.switch.provisioning.processor";

    /**
     * Parameter names under which forInvalidProvisioningTypeTransitionException attaches the two
     * provisioning type values to its message key.
     */
    public static final String CURRENT_PROVISIONING_TYPE_PARAM = "currentProvisioningType";
    public static final String TARGET_PROVISIONING_TYPE_PARAM = "targetProvisioningType";

    /**
     * For example, arguments "A" and "B" give an entry keyed INVALID_PROVISIONING_TYPE_TRANSITION
     * with currentProvisioningType=A and targetProvisioningType=B.
     */
    public BrokerDirectorySwitchProvisioningTransitionException forInvalidProvisioningTypeTransitionException(
            String currentProvisioningType, String targetProvisioningType) {
        return (BrokerDirectorySwitchProvisioningTransitionException) withFormatable(
                new FormattableImpl(INVALID_PROVISIONING_TYPE_TRANSITION)
                .addParameter(CURRENT_PROVISIONING_TYPE_PARAM, currentProvisioningType)
                .addParameter(TARGET_PROVISIONING_TYPE_PARAM, targetProvisioningType));
    }

    public BrokerDirectorySwitchProvisioningTransitionException forFailedToResolveProvisioningTypeException() {
        return (BrokerDirectorySwitchProvisioningTransitionException) withFormatable(
                new FormattableImpl(FAILED_TO_RESOLVE_PROVISIONING_TYPE));
    }

    public BrokerDirectorySwitchProvisioningTransitionException forFailedToResolveDirectoryTypeException() {
        return (BrokerDirectorySwitchProvisioningTransitionException) withFormatable(
                new FormattableImpl(FAILED_TO_RESOLVE_DIRECTORY_TYPE));
    }

    public BrokerDirectorySwitchProvisioningTransitionException forNotConfiguredSwitchProvisioningProcessorException() {
        return (BrokerDirectorySwitchProvisioningTransitionException) withFormatable(
                new FormattableImpl(NOT_CONFIGURED_SWITCH_PROVISIONING_PROCESSOR));
    }
}
