/*
 * Fixed set of system rule sets, each pairing a name string with a constant UUID.
 */
package com.vmware.vidm.accesscontrol.model.broker;

import java.util.UUID;

public enum BrokerSystemRuleSets {
  TENANT_ADMIN("TENANT_ADMIN", UUID.fromString("1d0b09a1-8744-4f85-8c4f-ac104e586010")),
  IDP_AND_DIRECTORY_ADMIN("IDP_AND_DIRECTORY_ADMIN", UUID.fromString("00000000-0000-0000-0000-100000000000")),
  READ_ONLY_TENANT_ADMIN("READ_ONLY_TENANT_ADMIN", UUID.fromString("4059b5ba-6e77-4826-9b26-874ebe5daae4"));

  private final UUID id;
  private final String ruleSetName;

  /**
   * Note the argument order: the name comes first and the UUID second.
   */
  BrokerSystemRuleSets(String ruleSetName, UUID id) {
    this.ruleSetName = ruleSetName;
    this.id = id;
  }

  public UUID getUuid() {
    return id;
  }

  public String getRuleSetName() {
    return ruleSetName;
  }

  /**
   * Returns the UUID, not the constant name, so string concatenation and logging show the id,
   * while name() and valueOf() still use the constant name.
   */
  @Override
  public String toString() {
    return id.toString();
  }
}
