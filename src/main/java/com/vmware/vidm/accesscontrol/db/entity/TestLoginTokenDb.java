/*
 * JPA entity for a test login token bound to one tenant, holding the token string and its
 * expiration time. Hibernate maps it through the annotated getters and draws ids from the
 * ACS_TestLoginToken_id_seq sequence. The row version comes from VersionedEntity, and auditing
 * covers the entity but skips the id.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * A one-time token that lets an administrator run a test login for a tenant; it stops working at
 * its expiration date.
 */
@Auditable
@Entity
@Table(name = "ACS_TestLoginToken")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_TestLoginToken_id_seq")
public class TestLoginTokenDb extends VersionedEntity implements TestLoginToken {

  private Integer id;
  private String tenantId;
  private String token;
  private LocalDateTime expirationDate;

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
  public String getTenantId() {
    return tenantId;
  }

  @Override
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  /**
   * Declared unique, so schema generation adds a unique constraint and each token string maps to
   * at most one row.
   */
  @Override
  @Column(unique = true)
  public String getToken() {
    return token;
  }

  @Override
  public void setToken(String token) {
    this.token = token;
  }

  /**
   * Read and written through JpaLocalDateTimeConverter. Nothing here compares the expiration time
   * with the current time.
   */
  @Override
  @Convert(converter = JpaLocalDateTimeConverter.class)
  public LocalDateTime getExpirationDate() {
    return expirationDate;
  }

  @Override
  public void setExpirationDate(LocalDateTime expirationDate) {
    this.expirationDate = expirationDate;
  }

}
