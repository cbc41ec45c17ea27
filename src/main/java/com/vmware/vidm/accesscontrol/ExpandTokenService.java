/*
 * Returns the full content of a validated access or ID token. A token whose claims carry both an
 * overflow link and a non-empty overflow claim list is replaced by the expanded claims stored
 * under its jti. Those claims are returned raw, or as a JWT newly signed for the tenant. Any other
 * token is returned as its own claims, or for the JWT format as the unchanged original token
 * string. Validation runs on the business operations executor, and a validation failure fails the
 * returned future.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.enums.TokenFormat;
import com.vmware.vidm.accesscontrol.exceptions.TokenClaimsDeserializationException;
import com.vmware.vidm.accesscontrol.token.AccessToken;
import com.vmware.vidm.accesscontrol.token.ExpandedJwt;
import com.vmware.vidm.accesscontrol.token.IDToken;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.validation.TokenValidator;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExpandTokenService {

    private static final Logger log = LoggerFactory.getLogger(ExpandTokenService.class);

    private final ExpandTokenDataService expandTokenDataService;

    private final ContextPassingExecutor executor;

    private final TokenValidator tokenValidator;

    /**
     * Created here with default settings rather than injected; it parses the stored
     * expanded-claims JSON.
     */
    private final ObjectMapper objectMapper;

    private final TokenSigningService tokenSigningService;

    public ExpandTokenService(final ExpandTokenDataService expandTokenDataService,
                              @Qualifier("businessOperationsExecutor")
                              final ContextPassingExecutor executor,
                              final TokenValidator tokenValidator,
                              final TokenSigningService tokenSigningService) {
        this.expandTokenDataService = expandTokenDataService;
        this.executor = executor;
        this.tokenValidator = tokenValidator;
        this.tokenSigningService = tokenSigningService;
        this.objectMapper = new ObjectMapper();
    }

    public CompletableFuture<Object> expandAccessToken(final String token, final String tenantId, final TenantUriNormalizer normalizer,
                                                       final TokenFormat format) {

        // Validation runs inside supplyAsync, so a rejected token fails the future instead of
        // throwing on the caller's thread; the following stage runs on the thread that completes
        // validation.
        return CompletableFuture.supplyAsync(() -> tokenValidator.validateAccessToken(token, tenantId, normalizer), executor)
                .thenCompose(accessToken -> {
                    TokenClaims tokenClaims = accessToken.getAccessTokenClaims();
                    // Both conditions must hold: a link with no overflow claims, or overflow
                    // claims with no link, fall through to the non-expanded payload.
                    if (StringUtils.isNotEmpty(tokenClaims.getOvl()) && CollectionUtils.isNotEmpty(tokenClaims.getOvc())) {
                        return getExpandedAccessTokenPayload(tokenClaims, tenantId, format);
                    }

                    return CompletableFuture.completedFuture(createNonOverflowedPayload(token, tokenClaims, format));
                });
    }

    public CompletableFuture<Object> expandIdToken(final String token, final String tenantId, final TenantUriNormalizer normalizer,
                                                   final TokenFormat format) {
        return CompletableFuture.supplyAsync(() -> tokenValidator.validateIdToken(token, tenantId, normalizer), executor)
                .thenCompose(idToken -> {
                    IDTokenClaims tokenClaims = idToken.getIDTokenClaims();
                    if (StringUtils.isNotEmpty(tokenClaims.getOverflowLink()) && CollectionUtils.isNotEmpty(tokenClaims.getOverflowClaims())) {
                        return getExpandedIdTokenPayload(tokenClaims, tenantId, format);
                    }
                    return CompletableFuture.completedFuture(createNonOverflowedPayload(token, tokenClaims, format));
                });
    }

    private CompletableFuture<Object> getExpandedAccessTokenPayload(final TokenClaims tokenClaims, final String tenantId,
                                                                    final TokenFormat format) {
        // Loads the stored overflow record by the token's jti, parses its JSON into full claims,
        // and returns those claims directly for RAW. Any other format signs a new access token
        // from those claims for the tenant and waits for the signature with join. Malformed JSON
        // fails the future with TokenClaimsDeserializationException.
        return expandTokenDataService.getExpandedTokenByJti(tokenClaims.getJti())
                .thenApply(overflowToken -> {
                    try {
                        TokenClaims overflowTokenClaims = objectMapper.readValue(overflowToken.getExpandedToken(), TokenClaims.class);
                        if (TokenFormat.RAW.equals(format)) {
                            return overflowTokenClaims;
                        }
                        AccessToken overflowAccessToken = new AccessToken(overflowTokenClaims);
                        return new ExpandedJwt(tokenSigningService.signJwtWithKid(tenantId, null, overflowAccessToken).join());
                    } catch (JsonProcessingException ex) {
                        log.error("Failed to deserialize access token claims", ex);
                        throw new TokenClaimsDeserializationException();
                    }
                });
    }

    /**
     * Same flow as the access-token variant, but it parses IDTokenClaims and signs an IDToken.
     */
    private CompletableFuture<Object> getExpandedIdTokenPayload(final IDTokenClaims tokenClaims, final String tenantId,
                                                                final TokenFormat format) {
        return expandTokenDataService.getExpandedTokenByJti(tokenClaims.getJti())
                .thenApply(overflowToken -> {
                    try {
                        IDTokenClaims overflowTokenClaims = objectMapper.readValue(overflowToken.getExpandedToken(), IDTokenClaims.class);
                        if (TokenFormat.RAW.equals(format)) {
                            return overflowTokenClaims;
                        }
                        IDToken overflowIdToken = new IDToken(overflowTokenClaims);
                        return new ExpandedJwt(tokenSigningService.signJwtWithKid(tenantId, null, overflowIdToken).join());
                    } catch (JsonProcessingException ex) {
                        log.error("Failed to deserialize access token claims", ex);
                        throw new TokenClaimsDeserializationException();
                    }
                });
    }

    /**
     * The JWT format returns the caller's original token unchanged, and every other format, RAW
     * included, returns the claims object. The expanded path decides around RAW instead, so a
     * format other than RAW and JWT gives claims here but a signed JWT there.
     */
    private Object createNonOverflowedPayload(final String originalToken, final Object tokenClaims, final TokenFormat format) {
        if (TokenFormat.JWT.equals(format)) {
            return new ExpandedJwt(originalToken);
        }

        return tokenClaims;
    }
}
