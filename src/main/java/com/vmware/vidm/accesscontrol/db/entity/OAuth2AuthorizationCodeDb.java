/*
 * JPA entity for an issued authorization code. It stores the tenant, the code, a string form of
 * the authentication context it was issued for, a UUID and an expiry time, with an integer primary
 * key generated from a sequence. The mapping annotations sit on the getters, so JPA uses property
 * access throughout. withCreatedDate delegates to VersionedEntity and returns this same entity
 * typed as OAuth2AuthorizationCodeDb.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OAuth2AuthorizationCode;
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
import java.util.UUID;

/**
 * An issued authorization code with the serialized authentication context it stands for, kept until
 * it is redeemed or expires.
 */
@Auditable
@Entity
@Table(name = "ACS_OAuth2AuthorizationCode")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_OAuth2AuthorizationCode_id_seq")
public class OAuth2AuthorizationCodeDb extends VersionedEntity implements OAuth2AuthorizationCode {

  private Integer id;
  private UUID uuid;
  private String tenantId;
  private String authorizationCode;
  /**
   * The context is held as an opaque string. Any serializing and parsing of it happens outside
   * this entity.
   */
  private String oAuth2AuthenticationContext;
  private LocalDateTime expiration;

  /**
   * Null until the entity is persisted, when JPA assigns it from the
   * ACS_OAuth2AuthorizationCode_id_seq sequence through the generator named idgen.
   */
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
  public UUID getUuid() {
    return uuid;
  }

  @Override
  public void setUuid(UUID uuid) {
    this.uuid = uuid;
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
  public String getAuthorizationCode() {
    return authorizationCode;
  }

  @Override
  public void setAuthorizationCode(String authorizationCode) {
    this.authorizationCode = authorizationCode;
  }

  @Override
  @SuppressAudit
  public String getOAuth2AuthenticationContext() {
    return oAuth2AuthenticationContext;
  }

  @Override
  public void setOAuth2AuthenticationContext(String oAuth2AuthenticationContext) {
    this.oAuth2AuthenticationContext = oAuth2AuthenticationContext;
  }

  /**
   * The value passes through JpaLocalDateTimeConverter on its way to and from the column, so that
   * converter, not the default JPA LocalDateTime mapping, decides the stored form.
   */
  @Override
  @Convert(converter = JpaLocalDateTimeConverter.class)
  public LocalDateTime getExpiration() {
    return expiration;
  }

  @Override
  public void setExpiration(LocalDateTime expiration) {
    this.expiration = expiration;
  }

  /**
   * Narrows the return type, so the stamped entity can be saved directly.
   */
  @Override
  public OAuth2AuthorizationCodeDb withCreatedDate() {
    // The base-class call is made for its effect on this object's state. Its return value is
    // discarded and this is returned instead, so the result keeps the concrete entity type.
    super.withCreatedDate();
    return this;
  }
}
