/*
 * Contract for checking a directory-switch provisioning request; implementations signal rejection
 * by throwing rather than by returning a result.
 */
package com.vmware.vidm.usergroup.resource.validator.provisioning;

import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;

public interface BrokerDirectorySwitchProvisioningRequestValidator {

  void validate(
      BrokerDirectorySwitchProvisioningRequestMedia switchProvisioningRequestMedia);
}
