package com.vmware.vidm.federation.utils.saml;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.common.CacheableSAMLObject;
import org.opensaml.saml.saml2.common.TimeBoundSAMLObject;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorImpl;
import org.opensaml.security.credential.UsageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML metadata utility class
 *
 */
public class SamlMetadata {
    private static final Logger log = LoggerFactory.getLogger(SamlMetadata.class);
    /**
     * Null until metadata is loaded. The three cached lists below are derived from it and are
     * reset whenever it is replaced.
     */
    private EntityDescriptor metaData;
    private List<X509Certificate> signCerts;
    private List<X509Certificate> encrCerts;

    private List<SamlAttribute> supportedAttrs;

    public SamlMetadata() {

    }

    @VisibleForTesting
    public SamlMetadata(EntityDescriptor metaData) {
        this.metaData = metaData;
    }

    /**
     * Blank input is rejected before parsing. The result has passed validate, so it has at least
     * one signing certificate.
     */
    public static SamlMetadata fromXmlString(final String metaData) throws SamlException {
        if (StringUtils.isBlank(metaData)) {
            throw new SamlException("missing metadata");
        }
        // The duration is logged in finally, so failed parses are timed as well.
        Instant start = Clock.systemUTC().instant();
        try {
            return new SamlMetadata(SamlUtilities.parseMetaData(metaData)).validate();
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Parsing saml metadata (length {}) took {}ms ",
                        metaData.length(),
                        Clock.systemUTC().instant().toEpochMilli() - start.toEpochMilli());
            }
        }
    }

    /**
     * Load IDP metadata from xml string
     * @param metaDataXML metadata in XML
     * @throws SamlException error parsing metadata
     */
    public void setMetaDataXML(String metaDataXML) throws SamlException {
        setMetaData(SamlUtilities.parseMetaData(metaDataXML));
    }

    /**
     * Create a SAML metadata object from a metadata URL
     * @param metaDataUrl metadata URL to fetch
     * @return SAML metadata object
     * @throws SamlException error fetching metadata
     */
    public static SamlMetadata fromMetadataUrl(final String metaDataUrl) throws SamlException {
        // A fresh instance always has null metadata, so setMetaDataURL is sure to fetch here.
        SamlMetadata idpMetaData = new SamlMetadata();
        idpMetaData.setMetaDataURL(metaDataUrl);
        idpMetaData.validate();
        return idpMetaData;
    }

    /**
     * Set IDP metadata from metadata URL
     * @param metaDataURL metadata URL to fetch
     * @throws SamlException error fetching metadata
     */
    public void setMetaDataURL(String metaDataURL) throws SamlException {

        // Once metadata is present the URL is ignored and nothing is fetched again.
        if (metaData == null) {
            setMetaData(SamlValidationUtilities.getMetaData(metaDataURL));
        }
    }

    /**
     * Create a SAML metadata object from a metadata XML
     * @param metaDataXml metadata XML to parse
     * @return SamlMetadata object
     * @throws SamlException error fetching metadata
     */
    public static SamlMetadata fromMetadataXml(final String metaDataXml) throws SamlException {
        SamlMetadata idpMetaData = new SamlMetadata();
        idpMetaData.setMetaDataXML(metaDataXml);
        idpMetaData.validate();
        return idpMetaData;
    }

    /**
     * Load metadata from entity descriptor
     * @param metaData metadata
     */
    public void setMetaData(EntityDescriptorImpl metaData) {
        this.metaData = metaData;
        //Since we have a new metadata object, but the signCerts and encrCerts are dependent upon the metaData, we have to reset them
        this.signCerts = null;
        this.encrCerts = null;
        this.supportedAttrs = null;
    }

    /**
     * Get signing cert from IDP metadata.
     *
     * @return The signing certificate of IDP extracted from metadata
     * @throws SamlException If error happen during parsing the metadata
     */
    @Nonnull
    public List<X509Certificate> extractSigningCerts() throws SamlException {
        // Built once and cached until setMetaData replaces the metadata.
        if (signCerts == null) {
            List<KeyDescriptor> keyList = null;
            try {
                // Uses the IDP descriptor if present, otherwise the SP descriptor. Any failure is
                // wrapped in SamlException.
                keyList = getSsoDescriptor().getKeyDescriptors();
            } catch (Exception e) {
                log.error("Unable to get signing cert from IDP metadata", e);
                throw new SamlException("Unable to get signing cert from IDP metadata: " + e.getMessage(), e);
            }

            log.debug("Fetching signing certificates from keylist: count: {}", keyList.size());
            // Only key descriptors whose usage matches signing are kept by
            // SamlUtilities.getCertificates.
            signCerts = SamlUtilities.getCertificates(UsageType.SIGNING, keyList);
            log.debug("Fetched certs: count: {}", signCerts.size());
            if (signCerts.isEmpty()) {
                signCerts = null;
                throw new SamlException("Invalid metadata: no signing key descriptor");
            }
        }
        return signCerts;
    }

    /**
     * Get encryption cert from IDP metadata
     *
     * @return The encryption cert of IDP extracted from metadata
     * @throws SamlException If error happen during parsing the metadata
     */
    @Nonnull
    public List<X509Certificate> getEncryptionCerts() throws SamlException {
        if (encrCerts == null) {
            List<KeyDescriptor> keyList;

            try {
                keyList = getSsoDescriptor().getKeyDescriptors();
            } catch (Exception e) {
                log.error("Unable to get encryption cert from IDP metadata", e);
                throw new SamlException("Unable to get encryption cert from IDP metadata: " + e.getMessage(), e);
            }
            // Cached until setMetaData runs, like the signing certificates.
            encrCerts = SamlUtilities.getCertificates(UsageType.ENCRYPTION, keyList);

            if (encrCerts.isEmpty()) {
                encrCerts = null;
                throw new SamlException("Invalid metadata: no encryption certificates");
            }

        }
        return encrCerts;
    }

    /**
     * Get attributes supported by IDP (specified by metadata)
     *
     * @return The attribute array
     */
    public List<SamlAttribute> getSupportedAttributes() {
        // Returns null when no metadata is loaded. An IDP descriptor is required, otherwise
        // getIdpSsoDescriptor throws.
        if (this.supportedAttrs == null && this.metaData != null) {
            List<Attribute> attrList = getIdpSsoDescriptor().getAttributes();
            List<SamlAttribute> samlAttrList = new ArrayList<>();

            // An empty result is returned without being cached, so it is rebuilt on the next call.
            if (CollectionUtils.isEmpty(attrList)) {
                return samlAttrList;
            }

            for (Attribute attribute : attrList) {
                SamlAttribute attr = new SamlAttribute();

                attr.setName(attribute.getName());
                attr.setNameFormat(attribute.getNameFormat());
                // The namespace is the string form of the attribute's namespace set, not a single
                // URI.
                attr.setNameSpace(attribute.getNamespaces().toString());
                // Every attribute advertised by the IDP is marked required.
                attr.setRequired(true);

                samlAttrList.add(attr);
            }

            this.supportedAttrs = samlAttrList;
        }

        return this.supportedAttrs;
    }

    /**
     * Only checks that at least one signing certificate can be extracted. That extraction also
     * fills the signing-certificate cache.
     */
    public SamlMetadata validate() throws SamlException {
        extractSigningCerts();
        return this;
    }

    /**
     * Precedence is validUntil on the SSO descriptor, then cacheDuration on the entity descriptor,
     * then the earliest signing-certificate expiry. A non-positive result gives an empty Optional.
     */
    public Optional<Long> getCacheTimeLeft(final Clock clock) {
        final Optional<Instant> optionalValidUntil = Optional.ofNullable(getSsoDescriptor()).map(TimeBoundSAMLObject::getValidUntil);
        // A validUntil that has already passed gives an empty result, with no fallback to
        // cacheDuration. For example, a validUntil 90 s ahead gives 90.
        if (optionalValidUntil.isPresent()) {
            return optionalValidUntil
                    .map(validUntil -> ChronoUnit.SECONDS.between(clock.instant(), validUntil))
                    .filter(this::ignoreNegative);
        }
        final Optional<Long> optionalCacheDurationInSeconds = Optional.ofNullable(metaData).map(CacheableSAMLObject::getCacheDuration).map(Duration::getSeconds);
        if (optionalCacheDurationInSeconds.isPresent()) {
            return optionalCacheDurationInSeconds.filter(this::ignoreNegative);
        }
        // With certificates expiring in 100 s and 5000 s, the result is 100.
        return extractSigningCerts().stream()
                .map(X509Certificate::getNotAfter)
                .map(Date::toInstant)
                .min(Instant::compareTo)
                .map(expiration -> ChronoUnit.SECONDS.between(clock.instant(), expiration))
                .filter(this::ignoreNegative);
    }

    /**
     * When cache is already expired, we don't want to use it and thus not cache it at all.
     * @param value time value to check
     * @return returns true when value is positive (and does not mean already expired)
     */
    private boolean ignoreNegative(final long value) {
        // Zero counts as expired as well.
        return value > 0L;
    }

    /**
     * Get SSO URL from IDP metadata
     *
     * @return The SSO url extracted from the IDP metadata
     */
    public String getSsoUrl() throws SamlException {
        List<SingleSignOnService> ssoList = getIdpSsoDescriptor().getSingleSignOnServices();

        if (CollectionUtils.isEmpty(ssoList)) {
            throw new SamlException("Invalid metadata: no single sign on services");
        }

        // Takes the first listed service, whatever its binding.
        return ssoList.get(0).getLocation();
    }

    /**
     * Get SSO URL for specific binding. If not present, return any available binding.
     *
     * @param binding SAML binding to use
     * @return The SSO url extracted from the IDP metadata
     */
    public String getSsoUrl(final String binding) throws SamlException {
        // When no service has the requested binding, this falls back to the first SSO service,
        // which throws if there are none.
        return getIdpSsoDescriptor().getSingleSignOnServices().stream()
        // first try to find the matching binding
                .filter(service -> service.getBinding().equals(binding))
                .map(Endpoint::getLocation)
                .findFirst()
                // or return any other binding
                .orElseGet(this::getSsoUrl);
    }

    public Optional<String> getLogoutUrl() throws SamlException {
        List<SingleLogoutService> logoutList = getSsoDescriptor().getSingleLogoutServices();

        if (CollectionUtils.isEmpty(logoutList)) {
            return Optional.empty();
        }

        // Prefers the HTTP-Redirect endpoint, otherwise the first listed one.
        for (SingleLogoutService logoutService : logoutList) {
            if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(logoutService.getBinding())) {
                return Optional.of(logoutService.getLocation());
            }
        }

        return Optional.of(logoutList.get(0).getLocation());
    }

    /**
     * Get supported name string formats
     *
     * @return The name format if there is at least one defined, or null otherwise
     */
    @Nullable
    public String getNameIdFormat() throws SamlException {
        // Reads from the IDP descriptor if present, else the SP descriptor, and returns only the
        // first format.
        List<NameIDFormat> formats = getSsoDescriptor().getNameIDFormats();

        if (!CollectionUtils.isEmpty(formats)) {
            return formats.get(0).getURI();
        }
        return null;
    }

    /**
     * Get supported name string formats
     *
     * @return a list of name formats
     */
    @Nonnull
    public List<String> getNameIdFormats() throws SamlException {

        List<NameIDFormat> formats = getSsoDescriptor().getNameIDFormats();
        List<String> formatStrValues = new ArrayList<>();

        if (formats != null) {
            for (NameIDFormat format : formats) {
                formatStrValues.add(format.getURI());
            }
        }

        return formatStrValues;
    }

    /**
     * Check if IDP want authn requests signed.
     *
     * @return True if IDP wants authn requests signed
     */
    public boolean getWantAuthnRequestsSigned() throws SamlException {
        return getIdpSsoDescriptor().getWantAuthnRequestsSigned();
    }

    /**
     * Check if SP want assertions signed.
     *
     * @return True if SP wants assertions signed
     */
    public boolean getWantAssertionsSigned() throws SamlException {
        return getSpSsoDescriptor().getWantAssertionsSigned();
    }

    public boolean getAuthnRequestsSigned() throws SamlException {
        return getSpSsoDescriptor().isAuthnRequestsSigned();
    }

    /**
     * Get list of all supported bindings.
     *
     * @return list of binding URIs
     */
    @Nonnull
    public Set<String> getSupportedBindings() throws SamlException {
        return getIdpSsoDescriptor().getSingleSignOnServices()
                .stream()
                .map(Endpoint::getBinding)
                .collect(Collectors.toSet());
    }

    @Nonnull
    public String getFirstSupportedSsoBinding() throws SamlException {
        // The binding of the first SSO service in document order.
        return getIdpSsoDescriptor().getSingleSignOnServices()
                .stream()
                .findFirst()
                .orElseThrow(() -> new SamlException("Invalid metadata: missing SSO service"))
                .getBinding();
    }

    /**
     * Get assertion consumer service URL.
     *
     * @return Assertion consumer services location URL
     */
    @Nonnull
    public String getAssertionConsumerServiceUrl() throws SamlException {
        return getConsumerServiceUrl(SAMLConstants.SAML2_POST_BINDING_URI);
    }

    /**
     * Get assertion consumer service URL of the artifact binding.
     *
     * @return Assertion consumer services location URL
     */
    @Nonnull
    public String getArtifactConsumerServiceUrl() throws SamlException {
        return getConsumerServiceUrl(SAMLConstants.SAML2_ARTIFACT_BINDING_URI);
    }

    private String getConsumerServiceUrl(final String type) {
        // The first assertion consumer service with exactly this binding wins. Throws when no
        // service has it.
        return getSpSsoDescriptor().getAssertionConsumerServices().stream()
              .filter(acs -> acs.getBinding().equals(type))
              .findFirst()
              .orElseThrow(() -> new SamlException("Invalid metadata: missing binding: " + type))
              .getLocation();
    }

    /**
     * Gets the Artifact Resolution Service url
     *
     * @return Artifact Resolution Service url
     */
    @Nonnull
    public String getArtifactResolutionServiceUrl() throws SamlException {
         return getSpSsoDescriptor().getDefaultArtifactResolutionService().getLocation();
    }

    /**
     * Get entity ID of IDP
     *
     * @return Entity ID of IDP extracted from metadata
     */
    public String getEntityId() throws SamlException {
        return metaData.getEntityID();
    }

    public Optional<String> getAdditionalMetadataLocation() {
        return metaData.getAdditionalMetadataLocations().stream()
                .map(XSURI::getURI)
                .findFirst();
    }

    /**
     * The IDP descriptor takes precedence when the metadata contains both kinds.
     */
    private SSODescriptor getSsoDescriptor() {
        SSODescriptor desc = metaData.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (desc != null) {
            return desc;
        }
        desc = metaData.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (desc != null) {
            return desc;
        }
        throw new SamlException("no SSO descriptor found in metadata");
    }

    public IDPSSODescriptor getIdpSsoDescriptor() {
        IDPSSODescriptor descriptor = metaData.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor == null) {
            throw new SamlException("Invalid metadata: missing IDP descriptor");
        }
        return descriptor;
    }

    public SPSSODescriptor getSpSsoDescriptor() {
        SPSSODescriptor descriptor = metaData.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor == null) {
            throw new SamlException("Invalid metadata: missing SP descriptor");
        }
        return descriptor;
    }

}
