/*
 * Picks the provisioning-request validator for a target provisioning type. Spring injects the JIT
 * and LDAP validators, the constructor registers them in an enum-keyed map, and getValidator looks
 * them up, falling back to a validator that fails only when it is used.
 */
package com.vmware.vidm.usergroup.resource.validator.provisioning;

import com.vmware.vidm.usergroup.broker.TargetProvisioningType;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrokerDirectorySwitchProvisioningRequestValidatorFactory {

  /**
   * Filled once during construction and only read afterwards; JIT and LDAP are the only registered
   * keys.
   */
  private final Map<TargetProvisioningType, BrokerDirectorySwitchProvisioningRequestValidator> validators =
      new EnumMap<>(
          TargetProvisioningType.class);
  private final JitProvisioningRequestValidator jitProvisioningRequestValidator;
  private final LdapProvisioningRequestValidator ldapProvisioningRequestValidator;

  @Autowired
  public BrokerDirectorySwitchProvisioningRequestValidatorFactory(
      final JitProvisioningRequestValidator jitProvisioningRequestValidator,
      final LdapProvisioningRequestValidator ldapProvisioningRequestValidator) {
    this.jitProvisioningRequestValidator = jitProvisioningRequestValidator;
    this.ldapProvisioningRequestValidator = ldapProvisioningRequestValidator;
    // Must run after both fields are assigned, since it copies them into the map.
    setValidators();
  }

  private void setValidators() {
    validators.put(TargetProvisioningType.JIT, jitProvisioningRequestValidator);
    validators.put(TargetProvisioningType.LDAP, ldapProvisioningRequestValidator);
  }

  public BrokerDirectorySwitchProvisioningRequestValidator getValidator(
      final TargetProvisioningType targetProvisioningType) {
    // An unregistered type does not fail here: the returned fallback throws the
    // not-defined-validator exception only when its validate method is called, and the exception
    // names the requested type.
    return validators.getOrDefault(targetProvisioningType,
        (BrokerDirectorySwitchProvisioningRequestValidator) switchProvisioningRequestMedia -> {
          throw new BrokerDirectorySwitchProvisioningValidationRequestException()
              .forNotDefinedValidatorForProvisioningType(targetProvisioningType.name());
        });
  }
}
