package com.vmware.vidm.federation.idp.validation;

import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.federation.IdpCertificateFactoryException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the PEM certificate chains of an identity provider using an X.509 CertificateFactory.
 */
public class IdentityProviderCertificatesValidator extends
                                                   AbstractValidator<IdentityProvider, InvalidIdentityProviderException> {

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderCertificatesValidator.class);
    /**
     * At most 3 chains per identity provider and at most 5 X.509 certificates in any one chain.
     */
    protected static final int MAX_CERTIFICATE_CHAINS_FOR_IDP = 3;
    protected static final int CERTIFICATE_CHAIN_MAX_SIZE = 5;

    private final CertificateFactory certificateFactory;

    /**
     * The constructor uses the default X.509 certificate factory for parsing PEM certificates.
     */
    public IdentityProviderCertificatesValidator(Executor executor, final IdentityProvider identityProvider) {
        // Construction fails with IdpCertificateFactoryException when no security provider offers
        // an X.509 certificate factory.
        this(executor, identityProvider, initializeCertificateFactory());
    }

    /**
     * The constructor uses the given certificate factory for parsing PEM certificates.
     */
    public IdentityProviderCertificatesValidator(final Executor executor,
                                                 final IdentityProvider identityProvider,
                                                 CertificateFactory certificateFactory) {
        super(executor, new InvalidIdentityProviderException(), identityProvider);
        this.certificateFactory = certificateFactory;
    }

    @Override
    public CompletableFuture<IdentityProvider> validate() {

        // Problems are recorded on the shared validation exception rather than thrown, so every
        // check still runs and all failures collect together.
        return CompletableFuture.supplyAsync(() -> {
            IdentityProvider identityProvider = getEntity();
            //verify len
            String[] certificateChains = identityProvider.getCertificateChains();
            // A null array passes. Exceeding 3 chains is recorded, but every chain is still
            // parsed.
            if (certificateChains != null && certificateChains.length > MAX_CERTIFICATE_CHAINS_FOR_IDP) {
                exception.withCertificateChainsMaxCountExceeded();
            }

            validateCertificateChainsAreParsable(certificateChains, identityProvider.getIdpName());

            return identityProvider;
        }, executor);
    }

    /**
     * Parses each certificate chain into a certificate path, recording any failure on the validation exception.
     *
     * @return true if there are no chains or every parsed chain yields a non-empty certificate path
     */
    private boolean validateCertificateChainsAreParsable(final String[] certificateChains, final String idpName) {
        // A null or empty array counts as valid.
        if (ArrayUtils.isEmpty(certificateChains)) {
            return true;
        }

        // The stream is lazy and allMatch short-circuits, so chains after the first null path are
        // never parsed. Chains that failed to parse arrive empty and are filtered out; their
        // failure is already recorded, and if every chain fails the result is still true.
        return Stream.of(certificateChains) //
                .map(String::getBytes) //
                .map(ByteArrayInputStream::new) //
                .map(inputStream -> generateCertificateChain(idpName, inputStream)) //
                .filter(certificates -> certificates != null && !certificates.isEmpty()) //
                .map(this::createListOfCertificates) //
                .map(chainList -> convertCertificatesListToCertPath(idpName, chainList)) //
                .allMatch(certPath -> certPath != null && CollectionUtils.isNotEmpty(certPath.getCertificates()));
    }

    /**
     * Throws IdpCertificateFactoryException if the certificate factory cannot be initiated to generate X509
     * certificates from one of the available security providers
     */
    private static CertificateFactory initializeCertificateFactory() {
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) { //none of the Security Providers supports a CertificateFactorySpi for this type
            log.error("None of the security providers support CertificateFactorySpi for X.509 type: {}", e.getMessage());
            throw new IdpCertificateFactoryException(
                    "Cannot obtain a certificate factory for X.509 certificates from any of the security providers",
                    e.getCause());
        }
        return certFactory;
    }

    private Collection<? extends Certificate> generateCertificateChain(final String idpName,
                                                                       final ByteArrayInputStream inputStream) {
        try {
            // One PEM string may hold several certificates. An empty result becomes a
            // CertificateException so it is recorded the same way as unparsable data.
            Collection<? extends Certificate> chain = certificateFactory.generateCertificates(inputStream);
            if (chain == null || chain.isEmpty()) {
                throw new CertificateException("CertificateFactory returned empty list!");
            }
            return chain;
        } catch (CertificateException e) { //thrown when the data is not parseable
            log.error("Failed to convert a certificate for IDP {} into PEM certificate format: {}", idpName, e.getMessage());
            exception.withInvalidPemCertificateFormat();
        }
        // The empty list tells the caller that parsing failed, and the caller filters it out.
        return Collections.emptyList();
    }

    /**
     * Certificates that are not X.509 are dropped before counting, so the limit applies only to
     * X.509 ones. For example, 6 X.509 certificates exceed the limit of 5.
     */
    private List<X509Certificate> createListOfCertificates(final Collection<? extends Certificate> certificates) {
        //assuming the collection is non empty and never NULL condition is checked already
        List<X509Certificate> certificateChain = certificates //
                .stream() //
                .filter(X509Certificate.class::isInstance) //
                .map(X509Certificate.class::cast) //
                .collect(Collectors.toList());

        //verifies each chain len
        if (certificateChain.size() > CERTIFICATE_CHAIN_MAX_SIZE) {
            // This is only recorded; the oversized chain is still returned and converted.
            exception.withCertificateChainLengthMaxExceeded();
        }
        return certificateChain;
    }

    /**
     * Returns null if the certificates list cannot be converted into a certificate path.
     */
    private CertPath convertCertificatesListToCertPath(final String idpName, final List<X509Certificate> chainList) {
        try {
            return certificateFactory.generateCertPath(chainList);
        } catch (CertificateException e) {
            log.error("Failed to convert a certificates list for IDP {} into a certificate chain: {}",
                    idpName,
                    e.getMessage());
            exception.withInvalidPemCertificateFormat();
        }
        // A null path makes the caller's allMatch return false.
        return null;
    }
}
