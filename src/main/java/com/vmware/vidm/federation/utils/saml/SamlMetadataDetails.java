/*
 * Holds SAML metadata details as plain mutable fields. The chained with* methods each assign one
 * field and return the same instance, and the getters read the fields back. No value is checked
 * when set, so any field never set stays null, or false for the assertion-signing flag.
 */
package com.vmware.vidm.federation.utils.saml;

import jakarta.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A class for containing SAML Metadata details
 */
@ParametersAreNonnullByDefault
@SuppressWarnings("unused")
public class SamlMetadataDetails {

  private String acsUrl;

  private String acsBinding;

  private String entityId;

  /**
   * Defaults to false until withWantAssertionSigned is called with true.
   */
  private boolean wantAssertionSigned;

  private String sloResponseUrl;

  private SamlCertificate signingCertificate;

  private SamlCertificate encryptionCertificate;

  public String getAcsUrl() {
    return acsUrl;
  }

  public String getAcsBinding() {
    return acsBinding;
  }

  public String getEntityId() {
    return entityId;
  }

  public boolean isWantAssertionSigned() {
    return wantAssertionSigned;
  }

  public String getSloResponseUrl() {
    return sloResponseUrl;
  }

  /**
   * Returns null when withSigningCertificate was never called or was passed null; the encryption
   * certificate getter below behaves the same way.
   */
  @Nullable
  public SamlCertificate getSigningCertificate() {
    return signingCertificate;
  }

  @Nullable
  public SamlCertificate getEncryptionCertificate() {
    return encryptionCertificate;
  }

  /**
   * Each with* call overwrites the earlier value, so in a chain the last call for a field wins.
   */
  public SamlMetadataDetails withAcsUrl(String acsUrl) {
    this.acsUrl = acsUrl;
    return this;
  }

  public SamlMetadataDetails withAcsBinding(String acsBinding) {
    this.acsBinding = acsBinding;
    return this;
  }

  public SamlMetadataDetails withEntityId(String entityId) {
    this.entityId = entityId;
    return this;
  }

  public SamlMetadataDetails withWantAssertionSigned(boolean wantAssertionSigned) {
    this.wantAssertionSigned = wantAssertionSigned;
    return this;
  }

  public SamlMetadataDetails withSloResponseUrl(String sloResponseUrl) {
    this.sloResponseUrl = sloResponseUrl;
    return this;
  }

  public SamlMetadataDetails withSigningCertificate(SamlCertificate signingCertificate) {
    this.signingCertificate = signingCertificate;
    return this;
  }

  public SamlMetadataDetails withEncryptionCertificate(SamlCertificate encryptionCertificate) {
    this.encryptionCertificate = encryptionCertificate;
    return this;
  }

}
