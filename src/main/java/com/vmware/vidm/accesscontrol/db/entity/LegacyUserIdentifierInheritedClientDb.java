/*
 * JPA entity tying a tenant id and a client id to the legacy user identifier that client
 * inherited. Its primary key is drawn from the ACS_LegacyUserIdentifierInheritedClient_id_seq
 * database sequence through the generator named idgen. Because the mapping annotations sit on
 * getters, JPA reads and writes every field through these accessors rather than directly.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.LegacyUserIdentifierInheritedClient;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

/**
 * The legacy user identifier a client inherited, one row per tenant and client id.
 */
@Auditable
@Entity
@Table(name = "ACS_LegacyUserIdentifierInheritedClient")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_LegacyUserIdentifierInheritedClient_id_seq")
public class LegacyUserIdentifierInheritedClientDb extends VersionedEntity implements LegacyUserIdentifierInheritedClient {

  private Long id;
  private String clientId;
  private String tenantId;
  private String legacyUserIdentifier;

  /**
   * Null on a new entity. JPA fills it from the idgen sequence generator when the row is
   * persisted, so callers should not set it for new rows.
   */
  @Id
  @SuppressAudit
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getClientId() {
    return clientId;
  }

  @Override
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  @Override
  public String getTenantId() {
    return tenantId;
  }

  @Override
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public String getLegacyUserIdentifier() {
    return legacyUserIdentifier;
  }

  @Override
  public void setLegacyUserIdentifier(String legacyUserIdentifier) {
    this.legacyUserIdentifier = legacyUserIdentifier;
  }

}
