/*
 * Wires token validation into Spring. Configuration properties pick where token public keys and
 * revocation checks come from and which fingerprint evaluators run, and those services are handed
 * to the factory that builds the token validator. Each conditional bean except the empty
 * fingerprint factory backs off when the context already holds a bean of that type, so a host
 * application can supply its own. The fingerprint validator bean depends on a factory bean from
 * one of the two fingerprint methods or from elsewhere.
 */
package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.token.fingerprint.AuthTokenFingerprintValidatorService;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintFailureNotificationService;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.FingerprintEvaluatorFactory;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.OrgNetworkProvider;
import com.vmware.vidm.common.auth.token.operations.AuthTokenValidatorStopGapOperations;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestAuthTokenServiceAutoConfiguration {

    private final Logger log = LoggerFactory.getLogger(RestAuthTokenServiceAutoConfiguration.class);
    /**
     * The validator method asks for external issuers under this bean name, so only a bean
     * registered under this qualifier reaches it.
     */
    public static final String TRUSTED_EXTERNAL_AUTH_TOKEN_ISSUERS = "TrustedExternalAuthTokenIssuers";

    /**
     * Registered only when token.revocation.check.source is exactly remote_saas and no other
     * revocation service exists; the method reference forwards every revocation check to the
     * stop-gap operations bean.
     */
    @Bean
    @ConditionalOnMissingBean(AuthTokenRevocationCheckService.class)
    @ConditionalOnProperty(name = "token.revocation.check.source", havingValue = "remote_saas")
    public AuthTokenRevocationCheckService getAuthTokenRevocationCheckService(
                    AuthTokenValidatorStopGapOperations authTokenValidatorStopGapOperations) {
        log.info("Use remote_saas AuthTokenRevocationCheckService ...");
        return authTokenValidatorStopGapOperations::isRevoked;
    }

    /**
     * Follows the same rule as the revocation bean, keyed on token.public.key.source; each public
     * key lookup is forwarded to the stop-gap operations bean.
     */
    @Bean
    @ConditionalOnMissingBean(AuthTokenPublicKeyService.class)
    @ConditionalOnProperty(name = "token.public.key.source", havingValue = "remote_saas")
    public AuthTokenPublicKeyService getAuthTokenPublicKeyService(AuthTokenValidatorStopGapOperations authTokenValidatorStopGapOperations) {
        log.info("Use remote_saas AuthTokenPublicKeyService ...");
        return authTokenValidatorStopGapOperations::getPublicKey;
    }

    /**
     * Active when auth.token.fingerprint.disabled is false or unset. Any other value except true
     * registers no factory here or in the next method.
     */
    @Bean
    @ConditionalOnMissingBean(FingerprintEvaluatorFactory.class)
    @ConditionalOnProperty(name = "auth.token.fingerprint.disabled", havingValue = "false", matchIfMissing = true)
    public FingerprintEvaluatorFactory fingerprintEvaluatorFactory(OrgNetworkProvider orgNetworkProvider) {
        return FingerprintEvaluatorFactory.allEvaluators(orgNetworkProvider);
    }

    /**
     * Used when fingerprints are turned off; it has no ConditionalOnMissingBean, so it is
     * registered even when another factory bean exists.
     */
    @Bean
    @ConditionalOnProperty(name = "auth.token.fingerprint.disabled", havingValue = "true")
    public FingerprintEvaluatorFactory emptyFingerprintEvaluatorFactory() {
        return FingerprintEvaluatorFactory.emptyEvaluators();
    }

    /**
     * The notification service is optional; when no such bean exists, failed fingerprints are
     * logged but not reported.
     */
    @Bean
    public AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService(FingerprintEvaluatorFactory fingerprintEvaluatorFactory,
                                                                                     @Autowired(required = false) FingerprintFailureNotificationService fingerprintFailureNotificationService) {
        return new AuthTokenFingerprintValidatorService(fingerprintEvaluatorFactory, fingerprintFailureNotificationService);
    }

    /**
     * Metrics, fingerprint checks and external issuers are optional and arrive as null when no
     * bean exists, while the root-tenant supplier must be present under its qualifier.
     */
    @Bean
    @ConditionalOnMissingBean(AuthTokenValidator.class)
    public AuthTokenValidator getAuthTokenValidator(
            AuthTokenPublicKeyService authTokenPublicKeyService,
            AuthTokenRevocationCheckService authTokenRevocationCheckService,
            @Qualifier("gateway-mesh-root-tenant-provider") Supplier<String> rootTenantIdSupplier,
            @Autowired(required = false) MetricsPublisher metricsPublisher,
            @Autowired(required = false) AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService,
            @Autowired(required = false)
            @Qualifier(TRUSTED_EXTERNAL_AUTH_TOKEN_ISSUERS)
            ExternalAuthTokenIssuers externalAuthTokenIssuers) {
        return AuthTokenValidatorFactory.aValidator(
                authTokenPublicKeyService,
                authTokenRevocationCheckService,
                rootTenantIdSupplier,
                metricsPublisher,
                authTokenFingerprintValidatorService,
                externalAuthTokenIssuers);
    }

}
