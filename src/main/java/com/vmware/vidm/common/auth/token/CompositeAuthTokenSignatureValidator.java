/*
 * Routes each signature check by the token's iss claim. When the claim is a key in the external
 * issuer map, the raw token string goes to ExternalAuthTokenIssuers.validateSignature; otherwise
 * the inherited signature validation runs. A failed external future is turned into an empty
 * Optional, so external checks complete with false instead of exceptionally, and a present issuer
 * gives true.
 */
package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.token.provider.AuthTokenSecurityProvider;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeAuthTokenSignatureValidator extends AuthTokenSignatureValidator {
    private static final Logger log = LoggerFactory.getLogger(CompositeAuthTokenSignatureValidator.class);
    public CompositeAuthTokenSignatureValidator(@Nonnull final AuthTokenSecurityProvider provider,
                                         @Nonnull final AuthTokenPublicKeyCache authTokenPublicKeyCache,
                                         @Nonnull final ExternalAuthTokenIssuers trustedExternalAuthTokenIssuers,
                                         final MetricsPublisher metricsPublisher) {
        super(provider, authTokenPublicKeyCache, metricsPublisher);
        this.trustedExternalAuthTokenIssuers = trustedExternalAuthTokenIssuers;
        log.info("Created External Auth Token signature validator with external auth token issuers {}", trustedExternalAuthTokenIssuers.getIssuers());
    }
    @Override
    public CompletableFuture<Boolean> isValidSignature(@Nonnull final Token authToken) {
        // A token with no iss claim skips the map lookup and uses the inherited path.
        if (!Objects.isNull(authToken.getClaim("iss")) &&
                trustedExternalAuthTokenIssuers.getIssuers().containsKey((String) authToken.getClaim("iss"))) {
            if (log.isDebugEnabled()) {
                log.debug("About to validate external auth token with issuer {} and id {}", authToken.getClaim("iss"), authToken.getTokenId());
            }
            // exceptionally runs before thenApply, so a failed external check reaches it as an
            // empty Optional and yields FALSE.
            return trustedExternalAuthTokenIssuers.validateSignature(authToken.getToken()).exceptionally(cause -> {
                log.debug("Signature validation of external auth token with issuer {} and id {} failed",
                        authToken.getClaim("iss"),
                        authToken.getTokenId(),
                        ExceptionUtils.cleanseTop(cause));
                return Optional.empty();
            }).thenApply(externalAuthTokenIssuerOptional -> {
                if (externalAuthTokenIssuerOptional.isPresent()) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            });
        } else {
            return super.isValidSignature(authToken);
        }
    }
    @Override
    public Map<String, ExternalAuthTokenIssuer> getTrustedExternalAuthTokenIssuerMap(){
        return trustedExternalAuthTokenIssuers.getIssuers();
    }
}
