package com.vmware.vidm.dirsynclib.datastore.querymanager.impl;

import com.google.common.annotations.VisibleForTesting;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Trust Manager implementation only to vouch for just the given CAs' public keys.
 *
 * Validates the whole chain.
 */
public final class ExplicitX509TrustManager implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(ExplicitX509TrustManager.class);
    private final X509Certificate[] trustedCerts;

    /**
     * Null or empty input is refused at construction. The copy means later writes to the caller's
     * array do not change the trusted set.
     */
    public ExplicitX509TrustManager(@Nonnull final X509Certificate[] trustedCerts) throws CertificateException {
        if (ArrayUtils.isEmpty(trustedCerts)) {
            throw new CertificateException("Certificate should not be null or empty");
        }
        this.trustedCerts = trustedCerts.clone();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustedCerts;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // This manager only validates servers, so every client check fails.
        throw new CertificateException("Client-side SSL not supported.");
    }

    /**
     * Compares server certificate-chain with provided list of trusted certificates.
     *
     * @param serverChain serverChain[0] is the server cert, serverChain[n] is root CA for a valid chain
     * @param authType not used
     * @throws CertificateException if none of the trusted certificates match.
     */
    @Override
    public void checkServerTrusted(@Nonnull final X509Certificate[] serverChain, @Nullable final String authType)
            throws CertificateException {
        // Both trust paths require a chain that is non-empty, with every certificate inside its
        // validity window and each one signed by the next.
        validateServerCertificateChain(serverChain);

        // match public keys
        // we currently only check serverChain[0]. serverChain[n] is root CA
        final X509Certificate x509Certificate = serverChain[0];
        // First path, key pinning: only the leaf's public key is compared against the trusted
        // certificates. Intermediate keys are never compared.
        if (checkIfPublicKeysMatch(x509Certificate)) {
            return;
        }

        // if none of the public keys match, let's see if the root CA is trusted
        final X509Certificate rootCa = serverChain[serverChain.length - 1];
        verifyRootCaIsTrusted(rootCa);
    }

    /**
     * Tries for every trusted certificate if the public key matches with the candidate certificate.
     *
     * @param x509Certificate
     *
     * @return true if a match was found
     */
    @VisibleForTesting
    boolean checkIfPublicKeysMatch(final X509Certificate x509Certificate) {
        for (X509Certificate trustedCert : trustedCerts) {
            final PublicKey trustedKey = trustedCert.getPublicKey();
            final PublicKey serverKey = x509Certificate.getPublicKey();
            if (trustedKey.equals(serverKey)) {
                return true;
            }

            // Fallback for keys that are not equal() but may share an encoding. Null or empty
            // encodings never count as a match.
            final byte[] encodedTrustedKey = trustedKey.getEncoded();
            final byte[] encodedServerKey = serverKey.getEncoded();
            if (ArrayUtils.isNotEmpty(encodedTrustedKey) && ArrayUtils.isNotEmpty(encodedServerKey)
                    && Arrays.equals(encodedTrustedKey, encodedServerKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if candidateRoot is signed by one of the trusted certificates.
     *
     * @param candidateRoot the root CA of the candidate certificate
     *
     * @throws CertificateException if there is no match.
     */
    @VisibleForTesting
    void verifyRootCaIsTrusted(final X509Certificate candidateRoot) throws CertificateException {
        final X509Certificate rootCert = candidateRoot;
        boolean isVerified = false;
        // Trusted certificates are tried in order, and the first that is valid and verifies the
        // root ends the search.
        for (X509Certificate trustedCert : trustedCerts) {
            if (isValid(rootCert, trustedCert)) {
                isVerified = true;
                break;
            }
        }
        if (!isVerified) {
            // The exception has no message, so the caller cannot tell which trusted certificate
            // failed or why.
            throw new CertificateException();
        }
    }

    /**
     * Validate the whole chain.
     *
     * @param serverChain whole server-chain
     * @throws CertificateException if server-chain is not valid
     */
    private void validateServerCertificateChain(final @Nonnull X509Certificate[] serverChain) throws CertificateException {
        if (ArrayUtils.isEmpty(serverChain)) {
            throw new CertificateException("Certificate should not be null or empty");
        }

        // core loop:
        // 1. checkValidity
        // 2. serverChain[i-1] verifies serverChain[i].publicKey

        serverChain[0].checkValidity();
        for (int i = 1; i < serverChain.length; i++) {
            // 1. checkValidity
            serverChain[i].checkValidity();
            // 2. serverChain[i-1] verifies serverChain[i].publicKey
            try {
                // The link check passes when element i's public key verifies element i-1's
                // signature. A mismatch or a bad key surfaces as CertificateException, so callers
                // handle a single exception type.
                serverChain[i - 1].verify(serverChain[i].getPublicKey());
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
                throw new CertificateException(e);
            }
        }
    }

    /**
     * Checks if the provided certificate is currently valid and its public key verifies the provided root certificate.
     *
     * @param rootCert the root CA certificate to be verified.
     * @param cert     the certificate whose public key is used for verification
     *
     * @return true if cert is valid and verifies rootCert, otherwise false
     */
    @VisibleForTesting
    static boolean isValid(final X509Certificate rootCert, final X509Certificate cert) {
        try {
            // An expired or not-yet-valid trusted certificate makes this return false and is
            // logged. It does not throw, so the search moves on to the next trusted certificate.
            cert.checkValidity();
            rootCert.verify(cert.getPublicKey());
            return true;

        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException
                | NoSuchProviderException e) {
            logger.warn("checking the validity of the provided certificate failed", e);
        }
        return false;
    }

}
