/*
 * Builds an AuthTokenValidator around a single BouncyCastle security provider, shared by the
 * server gateway and the signature validator. The gateway wraps the public-key and revocation
 * services, and a public-key cache built on the gateway feeds signature checks. When external
 * issuers are supplied, a composite signature validator checks those issuers' tokens and leaves
 * the rest to the standard path; otherwise the plain signature validator is used.
 */
package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.token.fingerprint.AuthTokenFingerprintValidatorService;
import com.vmware.vidm.common.auth.token.provider.AuthTokenSecurityProvider;
import com.vmware.vidm.common.auth.token.provider.BouncyCastleAuthTokenSecurityProvider;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class AuthTokenValidatorFactory {
    /**
     * Private constructor; the class is used only through its static method.
     */
    private AuthTokenValidatorFactory() {
    }

    public static AuthTokenValidator aValidator(AuthTokenPublicKeyService authTokenPublicKeyService,
                                                AuthTokenRevocationCheckService authTokenRevocationCheckService,
                                                Supplier<String> rootTenantIdSupplier,
                                                MetricsPublisher metricsPublisher,
                                                AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService,
                                                ExternalAuthTokenIssuers externalAuthTokenIssuers) {
        AuthTokenSecurityProvider provider = createBouncyCastleProvider();
        AuthTokenServerGateway authTokenServerGateway = new AuthTokenServerGateway(authTokenPublicKeyService,
                authTokenRevocationCheckService,
                provider);
        AuthTokenPublicKeyCache authTokenPublicKeyCache = new AuthTokenPublicKeyCache(authTokenServerGateway);
        AuthTokenSignatureValidator authTokenSignatureValidator;
        // A null externalAuthTokenIssuers selects the plain validator, so no external issuer is
        // accepted.
        if (Objects.isNull(externalAuthTokenIssuers)) {
            authTokenSignatureValidator = new AuthTokenSignatureValidator(provider,
                    authTokenPublicKeyCache, metricsPublisher);
        } else {
            authTokenSignatureValidator = new CompositeAuthTokenSignatureValidator(provider,
                authTokenPublicKeyCache, externalAuthTokenIssuers, metricsPublisher);
        }
        // Uses the five-argument constructor, so the revocation cache gets the default 300-second
        // TTL.
        return new AuthTokenValidator(
                authTokenServerGateway,
                authTokenSignatureValidator,
                rootTenantIdSupplier,
                metricsPublisher,
                authTokenFingerprintValidatorService);
    }

    /**
     * Converts the idle timeout from seconds to milliseconds, for example 30 to 30000, and falls
     * back to Request.DEFAULT_REQUEST_TIMEOUT_IN_MILLIS when no idle timeout is set.
     */
    private static long getMaxExecutionTime(ClientConfig clientConfig) {
        long maxExecutionTime = Request.DEFAULT_REQUEST_TIMEOUT_IN_MILLIS;
        if (clientConfig.getIdleTimeoutSeconds().isPresent()) {
            maxExecutionTime = TimeUnit.SECONDS.toMillis(clientConfig.getIdleTimeoutSeconds().get());
        }
        return maxExecutionTime;
    }

    private static AuthTokenSecurityProvider createBouncyCastleProvider() {
        return new BouncyCastleAuthTokenSecurityProvider();
    }

}
