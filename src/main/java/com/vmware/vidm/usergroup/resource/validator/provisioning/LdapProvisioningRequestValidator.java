/*
 * Validates a provisioning request that switches to LDAP directories. It first checks the
 * request's overall shape: directory configs are present, each has LDAP settings and directory
 * details, there are no JIT groups, and a retention period is set. It then applies global-catalog
 * or non-global-catalog rules, depending on whether any entry's type is the global catalog.
 * Finally it checks each entry's LDAP settings through the injected
 * LdapDirectoryConfigurationValidator. The earlier null checks are what let the later steps
 * dereference every entry's LDAP config and directory without further checks.
 */
package com.vmware.vidm.usergroup.resource.validator.provisioning;

import com.vmware.vidm.usergroup.broker.BrokerDirectoriesConfiguration;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;
import com.vmware.vidm.usergroup.resource.validator.LdapDirectoryConfigurationValidator;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class LdapProvisioningRequestValidator implements
    BrokerDirectorySwitchProvisioningRequestValidator {

  private final LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator;

  public LdapProvisioningRequestValidator(
      final LdapDirectoryConfigurationValidator ldapDirectoryConfigurationValidator) {
    this.ldapDirectoryConfigurationValidator = ldapDirectoryConfigurationValidator;
  }

  @Override
  public void validate(
      final BrokerDirectorySwitchProvisioningRequestMedia switchProvisioningRequestMedia) {

    // A null list is treated like an empty one and rejected.
    if (CollectionUtils.isEmpty(switchProvisioningRequestMedia.getDirectoriesConfiguration())) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException()
          .forRequiredDirectoriesConfigurationException();
    }

    List<BrokerDirectoriesConfiguration> directoriesConfigurations = switchProvisioningRequestMedia.getDirectoriesConfiguration();
    // Must precede checkIfLdapConfigHasGcType and the final loop, which call methods on every
    // entry's LDAP config.
    if (!CollectionUtils.isEmpty(directoriesConfigurations) &&
        directoriesConfigurations.stream()
            .anyMatch(directoriesConfiguration -> directoriesConfiguration.getLdapDirectoryConfig() == null)) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredLdapConfigException();
    }

    if (switchProvisioningRequestMedia.getJitPreProvisioningGroups() != null) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException()
          .forNotAllowedPreProvisioningGroupsForLdapException();
    }

    if (switchProvisioningRequestMedia.getRetentionPeriod() == null) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredRetentionPeriodException();
    }
    // Likewise guards the mode-specific checks, which read getDirectory() of entries without null
    // checks.
    validateRequestIfMissingDirectoryDetails(directoriesConfigurations);

    // One global-catalog entry anywhere in the list switches the whole list to global-catalog
    // rules.
    boolean ldapConfigHasGcType = checkIfLdapConfigHasGcType(directoriesConfigurations);

    if (ldapConfigHasGcType) {
      validateRequestForLdapConfigInGcMode(directoriesConfigurations);
    } else {
      validateRequestForLdapConfigInNoNGcMode(directoriesConfigurations);
    }

    // Entries are checked in list order and the first failure stops the loop, so later entries go
    // unvalidated.
    switchProvisioningRequestMedia.getDirectoriesConfiguration().forEach(directoriesConfiguration -> {
      // An entry marked for authentication is rejected before its LDAP settings are validated.
      if (directoriesConfiguration.getLdapDirectoryConfig().getUseForAuthentication()) {
        throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotSupportedEmbeddedIdp();
      }
      ldapDirectoryConfigurationValidator
          .validateCreateLdapDirectoryConfigurationMedia(directoriesConfiguration.getLdapDirectoryConfig());
    });

  }

  /**
   * In global-catalog mode the list must hold exactly one entry, and that entry must carry a
   * broker directory id; for example, two entries fail even if only one of them is global catalog.
   */
  private void validateRequestForLdapConfigInGcMode(
      final List<BrokerDirectoriesConfiguration> brokerDirectoriesConfigurationList) {
    if (brokerDirectoriesConfigurationList.size() > 1) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forInvalidLdapConfigInGcModeException();
    }
    if (brokerDirectoriesConfigurationList.get(0).getDirectory().getBrokerDirectoryId() == null) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredBrokerDirectoryIdException();
    }
  }

  private void validateRequestForLdapConfigInNoNGcMode(
      final List<BrokerDirectoriesConfiguration> brokerDirectoriesConfigurationList) {
    // Counts entries whose directory and broker directory id are both set, and exactly one is
    // required. For example, ids [a, null, b] give a count of 2 and the multiple-ids exception,
    // while [null, null] gives 0 and the required-id exception.
    long nonNullBrokerDirectoryIdCount = brokerDirectoriesConfigurationList.stream()
        .map(BrokerDirectoriesConfiguration::getDirectory)
        .filter(Objects::nonNull)
        .map(BrokerDirectoriesConfiguration.BrokerDirectory::getBrokerDirectoryId)
        .filter(Objects::nonNull).count();

    if (nonNullBrokerDirectoryIdCount == 0) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredBrokerDirectoryIdException();
    }

    if (nonNullBrokerDirectoryIdCount > 1) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException()
          .forFoundMultipleBrokerDirectoryIdException();
    }

    // Every entry needs a non-empty target domain, and none may use the reserved system domain,
    // compared ignoring case.
    if (brokerDirectoriesConfigurationList.stream()
        .anyMatch(directoriesConfiguration -> StringUtils.isEmpty(directoriesConfiguration.getDirectory()
            .getTargetDomain()))) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredTargetDomainException();
    }

    if (brokerDirectoriesConfigurationList.stream()
        .anyMatch(directoriesConfiguration -> "vcfsso.local".equalsIgnoreCase(directoriesConfiguration.getDirectory()
            .getTargetDomain()))) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotAllowedSystemDomainException();
    }

  }

  private void validateRequestIfMissingDirectoryDetails(
      final List<BrokerDirectoriesConfiguration> brokerDirectoriesConfigurationList) {
    if (brokerDirectoriesConfigurationList.stream().anyMatch(directoriesConfiguration -> directoriesConfiguration.getDirectory() == null)) {
      throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredDirectoryException();
    }
  }

  /**
   * Matches an entry when its LDAP config type equals the name of the global-catalog constant.
   */
  private boolean checkIfLdapConfigHasGcType(final List<BrokerDirectoriesConfiguration> brokerDirectoriesConfigurationList) {
    return brokerDirectoriesConfigurationList.stream()
        .anyMatch(directoriesConfiguration -> LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG.name()
            .equals(directoriesConfiguration.getLdapDirectoryConfig().getType()));
  }
}
