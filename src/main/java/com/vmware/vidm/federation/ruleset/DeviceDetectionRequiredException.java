package com.vmware.vidm.federation.ruleset;

/**
 * Exception class thrown by {@link DeviceTypeRulesetCondition} to indicate that device detection is required
 * in order to successfully resolve the authentication ruleset.
 */
public class DeviceDetectionRequiredException extends RuntimeException {

}
