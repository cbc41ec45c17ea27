/*
 * Rejects just-in-time provisioning requests that carry LDAP directory settings, ask for preview,
 * lack a broker directory id, or pre-provision groups in the reserved system domain. The checks
 * run in order, and the first one that fails decides which exception is thrown.
 */
package com.vmware.vidm.usergroup.resource.validator.provisioning;

import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class JitProvisioningRequestValidator implements
    BrokerDirectorySwitchProvisioningRequestValidator {

  @Override
  public void validate(
      BrokerDirectorySwitchProvisioningRequestMedia switchProvisioningRequestMedia) {
    // A null directories list counts as empty here, so it passes.
    if (!CollectionUtils.isEmpty(switchProvisioningRequestMedia.getDirectoriesConfiguration())) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotAllowedLdapConfigException();
    }
    // A null preview flag is treated as not requesting preview.
    if (Boolean.TRUE.equals(switchProvisioningRequestMedia.getPreview())) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotApplicablePreviewModeException();
    }
    if (switchProvisioningRequestMedia.getBrokerDirectoryId() == null) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredBrokerDirectoryIdException();
    }
    // Groups with a null domain never match, because equalsIgnoreCase returns false for null, and
    // the domain comparison ignores case.
    if (switchProvisioningRequestMedia.getJitPreProvisioningGroups() != null
        && CollectionUtils.isNotEmpty(switchProvisioningRequestMedia.getJitPreProvisioningGroups()
        .getPreProvisionedGroups()) && switchProvisioningRequestMedia.getJitPreProvisioningGroups()
        .getPreProvisionedGroups().stream()
        .anyMatch(provisionedGroupsTO -> "vcfsso.local".equalsIgnoreCase(provisionedGroupsTO.getDomain()))) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotAllowedSystemDomainException();
    }
  }
}
