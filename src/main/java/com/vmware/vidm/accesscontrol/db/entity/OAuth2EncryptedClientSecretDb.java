/*
 * JPA entity holding one OAuth2 client's encrypted primary and secondary secrets for a tenant,
 * both stored as strings. Mapping uses property access through the annotated getters. The id comes
 * from its own sequence, and the row version comes from VersionedEntity. The id and both secret
 * getters carry @SuppressAudit, so auditing leaves them out while the client and tenant ids stay
 * in.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OAuth2EncryptedClientSecret;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

/**
 * The encrypted primary and secondary secret of an OAuth2 client, one row per tenant and client id.
 */
@Auditable
@Entity
@Table(name = "ACS_OAuth2EncryptedClientSecret")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_OAuth2EncryptedClientSecret_id_seq")
public class OAuth2EncryptedClientSecretDb extends VersionedEntity implements OAuth2EncryptedClientSecret {

  private Integer id;
  private String clientId;
  private String tenantId;
  private String secret;
  /**
   * Under property access the column name follows the getter, so this maps as secondarysecret, and
   * renaming the accessor would rename the column.
   */
  private String secondarysecret;

  @Id
  @SuppressAudit
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Integer getId() {
    return id;
  }

  @Override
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

  @Override
  @SuppressAudit
  public String getSecret() {
    return secret;
  }

  @Override
  public void setSecret(String secret) {
    this.secret = secret;
  }

  @Override
  @SuppressAudit
  public String getSecondarysecret() {
    return secondarysecret;
  }

  @Override
  public void setSecondarysecret(String secondarysecret) {
    this.secondarysecret = secondarysecret;
  }

}
