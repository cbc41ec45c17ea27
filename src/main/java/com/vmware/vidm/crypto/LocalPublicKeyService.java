/*
 * Fetches a tenant's PEM certificate asynchronously from AsymmetricCryptoService, using the
 * upper-cased tenant plus ":JWT" as the key container, and converts its public key into an
 * AuthTokenKey. RSA keys yield modulus and exponent, while EC keys yield a curve name and point
 * coordinates; both carry the certificate's notBefore time in seconds. A blank certificate, a
 * parse failure, an unsupported key type or an exception in the returned future is logged and
 * completes as an empty Optional rather than failing.
 */
package com.vmware.vidm.crypto;

import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.auth.AuthTokenKey;
import com.vmware.vidm.common.auth.token.AuthTokenPublicKeyService;
import com.vmware.vidm.crypto.services.AsymmetricCryptoService;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Reads a tenant's token public key from the certificate held by the local asymmetric crypto service.
public class LocalPublicKeyService implements AuthTokenPublicKeyService {
    private static final Logger logger = LoggerFactory.getLogger(LocalPublicKeyService.class);
    /**
     * Looked up with the curve name that the provider reports via ECGenParameterSpec. A name that
     * is not a key here leaves the key's curve field null.
     */
    private static final Map<String, String> curveNames = Map.of(
            "1.3.132.0.35", "P-521",
            "1.3.132.0.34", "P-384",
            "1.2.840.10045.3.1.7", "P-256");

    private AsymmetricCryptoService asymmetricCryptoService;

    public LocalPublicKeyService(AsymmetricCryptoService asymmetricCryptoService) {
        this.asymmetricCryptoService = asymmetricCryptoService;
    }

    public CompletableFuture<Optional<AuthTokenKey>> getPublicKey(String tenant) {
        // Tenant ids are upper-cased first, so "acme" and "ACME" read the same container,
        // "ACME:JWT".
        return asymmetricCryptoService.getCert(getKeyContainer(tenant.toUpperCase()))
                .thenApply(cert -> {
                    if (StringUtils.isNotBlank(cert)) {
                        try {
                            return getAuthTokenKey(cert);
                        } catch (GeneralSecurityException e) {
                            logger.error("Couldn't get suite token public key for tenant: {}.", tenant, e);
                        }
                    } else {
                        logger.error("Received blank public key for tenant {}.", tenant);
                    }
                    // Null marks "no key" and becomes Optional.empty in the final step.
                    return null;
                })
                .exceptionally(e -> {
                    logger.error("Get public key failed for tenant: {}", tenant, e);
                    return null;
                }).thenApply(Optional::ofNullable);
    }

    private AuthTokenKey getAuthTokenKey(String cert) throws GeneralSecurityException {
        X509Certificate x509Certificate = CertUtilities.parsePemCertificate(cert);
        // The key's issue time comes from notBefore, and dividing milliseconds by 1000 truncates
        // to whole seconds; for example, 5500 ms becomes "5".
        Date notBefore = x509Certificate.getNotBefore();
        PublicKey pubKey = x509Certificate.getPublicKey();

        if (pubKey instanceof RSAPublicKey) {
            RSAPublicKey publicKey = (RSAPublicKey) pubKey;
            // BigInteger.toString gives base-10 text, so modulus and exponent are sent as decimal
            // strings.
            return new AuthTokenKey(publicKey.getAlgorithm(), publicKey.getModulus().toString(),
                    publicKey.getPublicExponent().toString(), String.valueOf(notBefore.getTime() / 1000));
        } else if (pubKey instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) pubKey;
            ECParameterSpec params = ecPublicKey.getParams();
            // The curve is resolved through the helper's JCE provider, not through the provider
            // that parsed the certificate.
            String curve = getCurveName(SecurityProviderHelper.getJceProvider(), params);

            return new AuthTokenKey(ecPublicKey.getAlgorithm(), curveNames.get(curve),
                    ecPublicKey.getW().getAffineX().toString(),
                    ecPublicKey.getW().getAffineY().toString(), String.valueOf(notBefore.getTime() / 1000));
        } else {
            logger.error("unknown public key type");
            // An unsupported key type gives null, which callers see as an empty Optional.
            return null;
        }
    }

    private String getKeyContainer(String tenantId) {
        return String.format("%s%s", tenantId, ":JWT");
    }

    private String getCurveName(Provider p, ECParameterSpec spec) {
        AlgorithmParameters parameters = getECParameters(p);

        ECGenParameterSpec nameSpec;
        try {
            // Loading the explicit curve parameters and then asking for ECGenParameterSpec lets
            // the provider map them to a named curve.
            parameters.init(spec);
            nameSpec = parameters.getParameterSpec(ECGenParameterSpec.class);
        } catch (InvalidParameterSpecException ipse) {
            logger.error("Error: Invalid parameter specification. Check if the parameter is valid. " +
                    "Exception message: {}", ipse.getMessage());
            return null;
        }
        if (nameSpec == null) {
            return null;
        }
        return nameSpec.getName();
    }

    private AlgorithmParameters getECParameters(Provider p) {
        try {
            // With no provider, the lookup falls back to the JCA default provider order.
            if (p != null) {
                return AlgorithmParameters.getInstance("EC", p);
            }
            return AlgorithmParameters.getInstance("EC");
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("Error: No such algorithm available. Check if the algorithm is supported. " +
                    "Exception message: {}", nsae.getMessage());
            // Rethrown unchecked, so inside getPublicKey's future this ends in the exceptionally
            // handler.
            throw new RuntimeException(nsae);
        }
    }

}
