/*
 * Produces SAML service-provider metadata for a tenant and checks identity-provider metadata
 * supplied by an administrator. Generation first fetches the tenant's signing certificate, then
 * either a separate encryption certificate or the signing one again, depending on a tenant
 * setting. It then builds either an XML document or a SamlMetadataDetails object from those
 * certificates and from absolute endpoint URLs. Validation loads IdP metadata from a URL or raw
 * XML and maps each NameID format it advertises to a default user attribute. It also narrows the
 * advertised bindings to the two supported ones and proposes one of them.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.broker.SamlMetadataValidationResponse;
import com.vmware.vidm.federation.broker.SamlXmlMetadata;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.datastore.exception.SamlValidationExceptions;
import com.vmware.vidm.federation.exception.InvalidTenantException;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.utils.saml.SamlCertificate;
import com.vmware.vidm.federation.utils.saml.SamlException;
import com.vmware.vidm.federation.utils.saml.SamlMetadata;
import com.vmware.vidm.federation.utils.saml.SamlMetadataDetails;
import com.vmware.vidm.federation.utils.saml.SamlSpMetadataBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.security.credential.UsageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This class can take information from the appliance and use it to generate
 * saml xml metadata.
 */
@Service
@TraceSubsegment
@ParametersAreNonnullByDefault
public class SamlSpMetadataService {

    private static final Logger log = LoggerFactory.getLogger(SamlSpMetadataService.class);

    /**
     * NameID formats advertised in every generated SP metadata document, kept unmodifiable because
     * the list is public and handed straight to the builder.
     */
    @VisibleForTesting
    public static final List<String> supportedNameIdFormats = Collections.unmodifiableList(Arrays.asList(
            "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress",
            "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:transient",
            "urn:oasis:names:tc:SAML:1.1:nameid-format:x509SubjectName"));

    /**
     * Paths resolved through AbsoluteUriFactory into the entity ID, assertion consumer, logout and
     * logout-response URLs, so the published URLs follow whatever base the factory applies.
     */
    public static final String ENTITY_ID_PATH = "/federation/broker/saml-sp-metadata/xml";
    public static final String SAML_RESPONSE_PATH = "/federation/auth/response/saml";
    public static final String SINGLE_LOGOUT_PATH = "/federation/auth/logout";
    public static final String SLO_RESPONSE_PATH = "/federation/auth/slo/response/saml";

    public static final String DEFAULT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    /**
     * IdP bindings this service accepts; advertised IdP bindings are intersected with this set
     * during validation.
     */
    protected static final Set<String> SUPPORTED_BINDINGS = new HashSet<>(Arrays.asList(
            DEFAULT_BINDING,
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));

    /**
     * Message key used when the submitted metadata is blank.
     */
    public static final String MSG_SAML_METADATA_MISSING = "saml.metadata.validation.missing";

    private final TenantConfigProvider tenantConfigProvider;
    private final CryptoOperations cryptoOperations;
    private final ContextPassingExecutor executor;

    /**
     * The executor runs every asynchronous stage started here, so continuations do not run on the
     * threads that complete the certificate and configuration futures.
     */
    @Autowired
    public SamlSpMetadataService(TenantConfigProvider tenantConfigProvider,
                                 CryptoOperations cryptoOperations,
                                 @Qualifier("businessOperationsExecutorFederation")
                                 ContextPassingExecutor executor) {
        this.tenantConfigProvider = tenantConfigProvider;
        this.cryptoOperations = cryptoOperations;
        this.executor = executor;
    }

    /**
     * Generate saml metadata for the appliance
     *
     * @param tenantId                the tenant
     * @param absoluteUriFactory  builds the absolute URLs of the SP endpoints
     * @return saml metadata for the appliance
     */
    public CompletableFuture<String> generateXml(final String tenantId, final AbsoluteUriFactory absoluteUriFactory) {
        return generate(tenantId, absoluteUriFactory, String.class);
    }

    /**
     * Same pipeline as generateXml, but yields the structured details used to show SP settings
     * instead of an XML document.
     */
    public CompletableFuture<SamlMetadataDetails> generateDetails(final String tenantId,
                                                                  final AbsoluteUriFactory absoluteUriFactory) {
        return generate(tenantId, absoluteUriFactory, SamlMetadataDetails.class);
    }

    /**
     * Generate saml metadata for the appliance
     *
     * @param tenantId           the tenant
     * @param absoluteUriFactory builds the absolute URLs of the SP endpoints
     * @param metadataFormat     requested metadata format. Either String or SamlMetadataDetails
     * @param <T>                response type, can be only java string or SamlMetadataDetails
     * @return saml metadata for the appliance
     */
    private <T> CompletableFuture<T> generate(final String tenantId,
                                              final AbsoluteUriFactory absoluteUriFactory,
                                              final Class<T> metadataFormat) {

        // Checked before any future is created, so an unsupported type fails synchronously on the
        // caller's thread rather than through the returned future.
        if (metadataFormat != String.class && metadataFormat != SamlMetadataDetails.class) {
            throw new IllegalArgumentException("metadataFormat " + metadataFormat + " is unsupported");
        }
        return cryptoOperations.getCert(
                tenantId,
                KeyContainerType.SAML)
                .thenComposeAsync(signingCertMedia ->
                        tenantConfigProvider.isEncryptionCertEnabled(tenantId)
                                .thenComposeAsync(isEncryptionCertEnabled -> {
                                    // When encryption is disabled the signing certificate is
                                    // reused, so both certificate slots always get a value and
                                    // carry the same certificate in that case.
                                    if (Boolean.TRUE.equals(isEncryptionCertEnabled)) {
                                        return cryptoOperations.getCert(tenantId, KeyContainerType.SAMLENC);
                                    }
                                    return CompletableFuture.completedFuture(signingCertMedia);
                                }, executor).thenApplyAsync(encryptionCertMedia ->
                                generateMetaData(absoluteUriFactory,
                                        signingCertMedia.getCert(),
                                        encryptionCertMedia.getCert(),
                                        metadataFormat)
                                , executor)
                        , executor)
                .exceptionally(ex -> {
                    // This handler covers the whole chain, including metadata generation, not only
                    // the certificate lookups.
                    Throwable cause = ExceptionUtils.cleanseTop(ex);
                    // A bad-request or not-found reply from the certificate lookup is read as an
                    // unknown tenant and surfaces as InvalidTenantException; any other failure,
                    // such as a certificate that cannot be parsed, is rethrown wrapped in
                    // CompletionException.
                    if (cause instanceof ScBadRequestException ||
                            cause instanceof ScNotFoundException) {
                        log.warn("Get cert with invalid tenant: {}", tenantId);
                        throw new InvalidTenantException(tenantId);
                    } else {
                        log.error("Unexpected error when trying to get cert for tenantId: {}", tenantId, cause);
                        throw new CompletionException(cause);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private <T> T generateMetaData(final AbsoluteUriFactory absoluteUriFactory,
                                   final String signingCert,
                                   final String encryptionCert,
                                   final Class<T> responseType
    ) {
        // The entity ID is the absolute URL of the metadata endpoint itself, so the metadata
        // describes where it can be fetched.
        String entityId = getSPEntityId(absoluteUriFactory);
        SamlSpMetadataBuilder builder = ((SamlSpMetadataBuilder) new SamlSpMetadataBuilder()
                .withEntityId(entityId))
                .withNameIdFormats(supportedNameIdFormats)
                .withWantAuthRequestsSigned(false);

        // Stays null unless a certificate with an expiry is present, in which case the metadata
        // validity is capped at the earliest certificate expiry.
        LocalDateTime validUntil = null;
        X509Certificate signingCertificate = parseCertificate(signingCert, UsageType.SIGNING, entityId);
        if (signingCertificate != null) {
            builder = builder.withSigningCert(signingCertificate);
            validUntil = updateValidUntil(validUntil, signingCertificate);
        }
        X509Certificate encryptionCertificate = parseCertificate(encryptionCert, UsageType.ENCRYPTION, entityId);
        if (encryptionCertificate != null) {
            builder = builder.withEncryptionCert(encryptionCertificate);
            validUntil = updateValidUntil(validUntil, encryptionCertificate);
        }

        if (validUntil != null) {
            builder = builder.withValidUntil(validUntil);
        }

        String acsUrl = getAssertionConsumerServiceUrl(absoluteUriFactory);
        String sloResponseUrl = getSingleLogoutResponseServiceUrl(absoluteUriFactory);

        // The details branch returns without building XML; it always advertises POST for the
        // assertion consumer and asks for signed assertions.
        if (responseType == SamlMetadataDetails.class) {
            SamlMetadataDetails samlMetadataDetails = new SamlMetadataDetails()
                    .withAcsUrl(acsUrl)
                    .withAcsBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
                    .withEntityId(entityId)
                    .withWantAssertionSigned(true)
                    .withSloResponseUrl(sloResponseUrl);

            if (signingCertificate != null) {
                samlMetadataDetails.withSigningCertificate(toSamlCertificate(signingCertificate));
            }

            if (encryptionCertificate != null) {
                samlMetadataDetails.withEncryptionCertificate(toSamlCertificate(encryptionCertificate));
            }
            return (T) samlMetadataDetails;
        }

        // The unchecked cast holds because generate only admits String or SamlMetadataDetails, and
        // the details case has already returned above.
        return (T) builder.withSigningCert(signingCertificate)
                .withEncryptionCert(encryptionCertificate)
                .withPostAssertionCsUrl(acsUrl)
                .withLogoutUrl(getSingleLogoutServiceUrl(absoluteUriFactory))
                .withLogoutResponseUrl(sloResponseUrl)
                .build();
    }

    /**
     * The expiry is reduced to a UTC calendar date, so the time of day is dropped from what the
     * details report.
     */
    private SamlCertificate toSamlCertificate(final X509Certificate certificate) {
        return new SamlCertificate(
                CertUtilities.convertCertToPemFormat(certificate),
                certificate.getIssuerDN().getName(),
                certificate.getSubjectDN().getName(),
                certificate.getNotAfter().toInstant()
                        .atZone(ZoneOffset.UTC).toLocalDate()
        );
    }

    @Nonnull
    @VisibleForTesting
    public static String getSPEntityId(@Nonnull final AbsoluteUriFactory absoluteUriFactory) {
        return absoluteUriFactory.create(ENTITY_ID_PATH).toString();
    }

    @Nonnull
    @VisibleForTesting
    public static String getAssertionConsumerServiceUrl(@Nonnull final AbsoluteUriFactory absoluteUriFactory) {
        return absoluteUriFactory.create(SAML_RESPONSE_PATH).toString();
    }

    @Nonnull
    @VisibleForTesting
    public static String getSingleLogoutServiceUrl(@Nonnull final AbsoluteUriFactory absoluteUriFactory) {
        return absoluteUriFactory.create(SINGLE_LOGOUT_PATH).toString();
    }

    @Nonnull
    @VisibleForTesting
    public static String getSingleLogoutResponseServiceUrl(@Nonnull final AbsoluteUriFactory absoluteUriFactory) {
        return absoluteUriFactory.create(SLO_RESPONSE_PATH).toString();
    }

    /**
     * A malformed PEM string is logged with its usage and the entity ID, then rethrown as an
     * unchecked SamlException that fails the surrounding future.
     */
    private X509Certificate parseCertificate(final String certStr, final UsageType certType, final String entityId) {
        try {
            return CertUtilities.parsePemCertificate(certStr);
        } catch (CertificateException e) {
            log.error("Unable to parse {} cert for {} SP metadata", certType, entityId);
            throw new SamlException("Unable to parse " + certType + " cert", e);
        }
    }

    @Nullable
    private LocalDateTime updateValidUntil(@Nullable LocalDateTime previous, @Nonnull X509Certificate certificate) {
        Date certificateValidUntilDate = certificate.getNotAfter();
        if(certificateValidUntilDate != null) {
            LocalDateTime certificateValidUntilDateTime = LocalDateTime.ofInstant(certificateValidUntilDate.toInstant(),
                                                                                  ZoneOffset.UTC);
            if(previous == null || certificateValidUntilDateTime.isBefore(previous)) {
                return certificateValidUntilDateTime;
            }
        }
        return previous;
    }


    public CompletableFuture<SamlMetadataValidationResponse> validateMetadata(final SamlXmlMetadata samlXmlMetadata) {
        // Blank input is rejected synchronously with 400 before any parsing is attempted.
        if (StringUtils.isBlank(samlXmlMetadata.getMetadata())) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST,
                    SamlValidationExceptions.withInvalidMetadata(SamlSpMetadataService.MSG_SAML_METADATA_MISSING)
            );
        }

        // Loading and parsing run on the caller's thread; if the value is a URL, the metadata is
        // fetched there as well. Only the construction of the response object is handed to the
        // executor.
        try {
            Map<String, String> nameIdFormatMappings = new HashMap<>();
            // 1. Retrieve SAML metadata from URL or raw XML
            SamlMetadata samlMetadata = getIdPMetaData(samlXmlMetadata);

            // 2. Parse nameIdFormats from IDP.
            populateNameIdFormatMappings(nameIdFormatMappings, samlMetadata);

            // 3. Populate available bindings as per backend policies
            Set<String> availableBindings = getAvailableBindings(samlMetadata);

            // 4. Populate recommended binding by the backend.
            String preferredBinding = getPreferredBindingFromAvailableBindings(availableBindings);
            return CompletableFuture.supplyAsync(
                    () -> new SamlMetadataValidationResponse(
                            nameIdFormatMappings,
                            preferredBinding,
                            availableBindings),
                    executor);
        } catch (SamlException e) {
            // Any SamlException from loading or parsing becomes a 400 whose body carries the
            // exception message.
            throw new WebApplicationException(Response.Status.BAD_REQUEST,
                    SamlValidationExceptions.withInvalidMetadata(e.getMessage())
            );
        }
    }

    private SamlMetadata getIdPMetaData(SamlXmlMetadata metadata) throws SamlException {
        SamlMetadata samlMetadata;
        // The raw value decides the choice, but the trimmed value is what gets loaded; anything
        // that is not a URL of 256 characters or fewer is treated as XML.
        if (validateUrlSyntax(metadata.getMetadata())) {
            samlMetadata = SamlMetadata.fromMetadataUrl(metadata.getMetadata().trim());
        } else {
            // use xml
            samlMetadata = SamlMetadata.fromMetadataXml(metadata.getMetadata().trim());
        }
        return samlMetadata;
    }

    public static boolean validateUrlSyntax(String url) {
        // Input longer than 256 characters is never treated as a URL, which sends long XML
        // documents straight to XML parsing.
        if (url.length() > 256) {
            return false;
        }
        try {
            // The constructor either returns an instance or throws, so this yields true exactly
            // when the string parses as a URL.
            return null != new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void populateNameIdFormatMappings(Map<String, String> nameIdFormatMappings, SamlMetadata samlMetadata)
            throws SamlException {
        // Get the list of supported NameId formats by the IdP
        List<String> formats = samlMetadata.getNameIdFormats();
        // A format listed twice simply overwrites the same key with the same default attribute.
        for (String format : formats) {
            nameIdFormatMappings.put(format, NameIdFormatAttributeHelper.getDefaultUserAttribute(format));
        }
    }

    @Nonnull
    public Set<String> getAvailableBindings(@Nonnull final SamlMetadata samlMetadata) throws SamlException {
        // retainAll changes the set returned by the metadata object in place. Example: an IdP
        // offering POST, Redirect and Artifact ends with {POST, Redirect}.
        Set<String> availableBindings = samlMetadata.getSupportedBindings();
        availableBindings.retainAll(SUPPORTED_BINDINGS);
        return availableBindings;
    }

    @Nullable
    public String getPreferredBindingFromAvailableBindings(@Nonnull final Set<String> availableBindings) {
        // HTTP-Redirect wins whenever it is present. Otherwise the first element in the set's
        // iteration order is taken, which after getAvailableBindings can only be HTTP-POST. The
        // result is null when nothing remains.
        if (availableBindings.contains(DEFAULT_BINDING)) {
            return DEFAULT_BINDING;
        } else if (!availableBindings.isEmpty()) {
            return availableBindings.iterator().next();
        } else {
            return null;
        }
    }
}
