/*
 * Models a per-tenant client record carrying a legacy user identifier, with validation on the
 * client id and audit annotations marking the primary key and organization field. Default withers
 * set a field and return this for chaining, and there is no wither for the id.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.OrganizationId;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public interface LegacyUserIdentifierInheritedClient extends Versioned {

  /**
   * Marked as a globally unique primary key for audit identification.
   */
  @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
  Long     getId();

  void     setId(final Long id);

  /**
   * The same message key covers both over-length and multi-line ids, while a blank id gets its own
   * key.
   */
  @NotBlank(message = "oauth2.required.client.id")
  @Size(max = 255, message = "oauth2.client.invalid.id")
  @SingleLineText(message = "oauth2.client.invalid.id")
  String   getClientId();

  void     setClientId(final String clientId);

  @OrganizationId
  String   getTenantId();

  void     setTenantId(String tenantId);

  String   getLegacyUserIdentifier();

  void     setLegacyUserIdentifier(final String legacyUserIdentifier);

  default LegacyUserIdentifierInheritedClient withClientId(final String clientId) {
    setClientId(clientId);
    return this;
  }

  default LegacyUserIdentifierInheritedClient withTenantId(final String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default LegacyUserIdentifierInheritedClient withLegacyUserIdentifier(final String legacyUserIdentifier) {
    setLegacyUserIdentifier(legacyUserIdentifier);
    return this;
  }
}
