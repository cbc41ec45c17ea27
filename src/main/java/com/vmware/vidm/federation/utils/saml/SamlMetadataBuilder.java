package com.vmware.vidm.federation.utils.saml;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AdditionalMetadataLocation;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.AdditionalMetadataLocationBuilder;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a builder for creating SAML Metadata
 *
 * @param <T> The type of this object, which will be returned to allow easy chaining.
 */
@SuppressWarnings("unchecked")
public abstract class SamlMetadataBuilder<T extends SamlMetadataBuilder> {

  /**
   * Fixed cache duration that build() writes into every EntityDescriptor: 30 days, emitted as
   * cacheDuration P30D.
   */
  public static final int CACHE_DURATION_DAYS = 30;

  private static final Logger log = LoggerFactory.getLogger(SamlMetadataBuilder.class);

  private String entityId;

  private String logoutUrl;

  private String logoutResponseUrl;

  protected X509Certificate signingCert;

  protected X509Certificate encryptionCert;

  private List<String> nameIdFormats = new ArrayList<>();

  protected boolean wantSigned = false;

  private String additionalMetadataLocation;

  protected LocalDateTime validUntil;

  protected final XMLObjectBuilderFactory builderFactory;

  private final EntityDescriptorBuilder entityBuilder;

  private final AdditionalMetadataLocationBuilder amBuilder;

  private final SingleLogoutServiceBuilder sloBuilder;

  private final NameIDFormatBuilder idBuilder;

  private final KeyDescriptorBuilder keyBuilder;

  private final KeyInfoBuilder keyInfoBuilder;

  /**
   * Constructor. Initializes OpenSAML
   */
  public SamlMetadataBuilder() {
    // Must run before getBuilderFactory(), because every builder lookup below depends on the
    // registry that the bootstrap initializes.
    SamlBootstrap.bootstrap(); //Initialize OpenSAML.
    builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();

    // Each cast assumes the registry maps the element name to the default OpenSAML builder class;
    // any other registration fails here with ClassCastException.
    entityBuilder = (EntityDescriptorBuilder) builderFactory
        .getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME);

    amBuilder = (AdditionalMetadataLocationBuilder) builderFactory
            .getBuilder(AdditionalMetadataLocation.DEFAULT_ELEMENT_NAME);

    sloBuilder = (SingleLogoutServiceBuilder) builderFactory
        .getBuilder(SingleLogoutService.DEFAULT_ELEMENT_NAME);

    idBuilder = (NameIDFormatBuilder) builderFactory.getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME);

    keyBuilder = (KeyDescriptorBuilder) builderFactory
        .getBuilder(KeyDescriptor.DEFAULT_ELEMENT_NAME);

    keyInfoBuilder = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
  }

  /**
   * Subclasses return this, so the inherited with-methods chain as the concrete builder type
   * without casts.
   */
  protected abstract T that();

  /**
   * Sets the EntityID to identity the entity that the metadata describes. This should usually be
   * the entity's URL.
   *
   * @param entityId the EntityID.
   * @return the current builder
   */
  public T withEntityId(final String entityId) {
    this.entityId = entityId;
    return that();
  }

  /**
   * Sets the X509Certificate that should be used to sign assertions.
   *
   * @param signingCert the signing certificate.
   * @return the current builder
   */
  public T withSigningCert(final X509Certificate signingCert) {
    this.signingCert = signingCert;
    return that();
  }

  /**
   * Set the certificate that should be used to encrypt sensitive data in SAML requests.
   *
   * @param encryptionCert the encryption certificate.
   * @return the current builder
   */
  public T withEncryptionCert(final X509Certificate encryptionCert) {
    this.encryptionCert = encryptionCert;
    return that();
  }

  /**
   * Add an acceptable NameIDFormat.
   *
   * @param nameIdFormat the NameIDFormat
   * @return the current builder
   */
  public T withNameIdFormat(String nameIdFormat) {
    // Appends without de-duplication, so adding the same format twice emits two NameIDFormat
    // elements, in call order.
    this.nameIdFormats.add(nameIdFormat);
    return that();
  }

  /**
   * Set the list of acceptable NameIDFormats.
   *
   * @param nameIdFormats the NameIDFormats
   * @return the current builder
   */
  public T withNameIdFormats(final List<String> nameIdFormats) {
    // Stores the given list itself, so later withNameIdFormat calls add to that list.
    this.nameIdFormats = nameIdFormats;
    return that();
  }

  /**
   * Sets whether the IdP wants requests to be signed. Defaults to false.
   *
   * @param wantSigned true to indicate the IdP wants requests signed, false if it doesn't care.
   * @return the current builder
   */
  public T withWantAuthRequestsSigned(final boolean wantSigned) {
    this.wantSigned = wantSigned;
    return that();
  }

  /**
   * Set the URL that should be used to log out of the IdP.
   *
   * @param logoutUrl the logout URL
   * @return the current builder
   */
  public T withLogoutUrl(final String logoutUrl) {
    this.logoutUrl = logoutUrl;
    return that();
  }

  /**
   * Set the URL that SAML logout responses should be sent to.
   *
   * @param logoutResponseUrl the logout response URL
   * @return the current builder
   */
  public T withLogoutResponseUrl(final String logoutResponseUrl) {
    this.logoutResponseUrl = logoutResponseUrl;
    return that();
  }

  /**
   * Set the Additional Metadata Location for the SPs metadata.
   *
   * @param location URL for this SPs metadata.
   * @return the current builder
   */
  public T withAdditionalMetadataLocation(final String location) {
    this.additionalMetadataLocation = location;
    return that();
  }

  /**
   * Set the valid until time of the entity descriptor
   *
   * @param validUntil the time until which the metadata will be valid.
   * @return the current builder.
   */
  public T withValidUntil(final LocalDateTime validUntil) {
    this.validUntil = validUntil;
    return that();
  }

  /**
   * Builds the SSODescriptor for the metadata that is being constructed.
   * @return an SSODescriptor built from details in this builder.
   */
  protected abstract SSODescriptor buildSsoDescriptor();

  /**
   * Builds the metadata XML based on this builder's settings.
   *
   * @return the metadata marshalled as an XML string.
   */
  public String build() {
    // Every call creates a new EntityDescriptor and asks the subclass for a new SSODescriptor, so
    // build() can be called repeatedly.
    final EntityDescriptor entityDesc = entityBuilder.buildObject();
    entityDesc.setEntityID(entityId);
    SSODescriptor ssoDescriptor = buildSsoDescriptor();
    // The logout service is emitted only when logoutUrl is set. A response URL set on its own is
    // ignored, and a missing response URL leaves ResponseLocation null.
    if (logoutUrl != null) {
      final SingleLogoutService slo = sloBuilder.buildObject();
      slo.setLocation(logoutUrl);
      slo.setResponseLocation(logoutResponseUrl);
      slo.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
      ssoDescriptor.getSingleLogoutServices().add(slo);
    }

    // NameIDFormat elements follow the list order; an empty list emits none.
    nameIdFormats.forEach(nameIdFormat -> addNameIdToSsoDescriptor(ssoDescriptor, nameIdFormat));
    ssoDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);

    // The signing key descriptor is added before the encryption one. A null certificate adds
    // nothing, so metadata without keys is still produced.
    addCertToSsoDescriptor(ssoDescriptor, signingCert, UsageType.SIGNING);
    addCertToSsoDescriptor(ssoDescriptor, encryptionCert, UsageType.ENCRYPTION);
    entityDesc.getRoleDescriptors().add(ssoDescriptor);

    if (additionalMetadataLocation != null) {
      final AdditionalMetadataLocation location = amBuilder.buildObject();
      location.setURI(additionalMetadataLocation);
      location.setNamespaceURI(SAMLConstants.SAML20MD_NS);
      entityDesc.getAdditionalMetadataLocations().add(location);
    }
    // The cache duration is always CACHE_DURATION_DAYS and cannot be changed per builder.
    entityDesc.setCacheDuration(Duration.ofDays(CACHE_DURATION_DAYS));
    return SamlUtilities.marshallObject(entityDesc);
  }

  /**
   * Add a certificate to the SSODescriptor as the correct type.
   *
   * @param descriptor descriptor to add the certificate to
   * @param certificate X509Certificate to add
   * @param usageType SIGNING or ENCRYPTION
   */
  protected void addCertToSsoDescriptor(
      SSODescriptor descriptor,
      X509Certificate certificate,
      UsageType usageType) {
    // A null certificate is skipped without error. An encoding failure is logged and rethrown as
    // SamlException, which aborts the whole build().
    if (certificate != null) {
      final KeyInfo keyInfo = keyInfoBuilder.buildObject();
      try {
        KeyInfoSupport.addCertificate(keyInfo, certificate);
      } catch (final CertificateEncodingException e) {
        log.warn("Certificate provided could not be encoded to build SAML metadata", e);
        throw new SamlException(e);
      }
      final KeyDescriptor keyDesc = keyBuilder.buildObject();
      keyDesc.setKeyInfo(keyInfo);
      keyDesc.setUse(usageType);
      descriptor.getKeyDescriptors().add(keyDesc);
    }
  }

  /**
   * Add an NameIDFormat to the SSODescriptor.
   *
   * @param descriptor descriptor to add the NameIDFormat to.
   * @param nameIdFormat the Name ID Format to add to the descriptor.
   */
  protected void addNameIdToSsoDescriptor(SSODescriptor descriptor, String nameIdFormat) {
    // The format is stored as given, with no URI validation.
    final NameIDFormat id = idBuilder.buildObject();
    id.setURI(nameIdFormat);
    descriptor.getNameIDFormats().add(id);
  }


}
