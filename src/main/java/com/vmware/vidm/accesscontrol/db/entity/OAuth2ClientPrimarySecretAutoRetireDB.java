/*
 * JPA entity that records, for one tenant and client id, the time at which that client's primary
 * secret is retired automatically, and exposes it through the model interface it implements.
 * Hibernate reads and writes the row through the annotated getters. The row version comes from
 * VersionedEntity, and the class is audited while its id is not.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OAuth2ClientPrimarySecretAutoRetire;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * When the primary secret of a client retires on its own, one row per tenant and client id.
 */
@Auditable
@Entity
@Table(name = "ACS_OAuth2ClientPrimarySecretAutoRetire")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_OAuth2ClientPrimarySecretAutoRetire_id_seq")
public class OAuth2ClientPrimarySecretAutoRetireDB extends VersionedEntity implements OAuth2ClientPrimarySecretAutoRetire {

  private Integer id;
  private String clientId;
  private String tenantId;
  private LocalDateTime primarySecretAutoRetiresAt;

  @Id
  @SuppressAudit
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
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

  /**
   * The column value passes through JpaLocalDateTimeConverter in both directions rather than using
   * the default date mapping.
   */
  @Override
  @Convert(converter = JpaLocalDateTimeConverter.class)
  public LocalDateTime getPrimarySecretAutoRetiresAt() {
    return primarySecretAutoRetiresAt;
  }

  @Override
  public void setPrimarySecretAutoRetiresAt(LocalDateTime primarySecretAutoRetiresAt) {
    this.primarySecretAutoRetiresAt = primarySecretAutoRetiresAt;
  }

}
