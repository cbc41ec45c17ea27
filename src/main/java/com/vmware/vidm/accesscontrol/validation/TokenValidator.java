package com.vmware.vidm.accesscontrol.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.accesscontrol.TokenSigningService;
import com.vmware.vidm.accesscontrol.UrlBuilder;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.token.AccessToken;
import com.vmware.vidm.accesscontrol.token.IDToken;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.token.TokenExchangeActor;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TokenValidator {

    private static final Logger log = LoggerFactory.getLogger(TokenValidator.class);
    private UrlBuilder urlBuilder;
    private TokenSigningService tokenSigningService;

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The oauth2ClientService field is declared at the end of the class. It is only read when an
     * access token carries an act claim.
     */
    public TokenValidator(UrlBuilder urlBuilder, TokenSigningService tokenSigningService, OAuth2ClientService oauth2ClientService) {

        this.urlBuilder = urlBuilder;
        this.tokenSigningService = tokenSigningService;
        this.oauth2ClientService = oauth2ClientService;
    }

    /**
     * Validates the access token and returns the decoded token.
     * Note: This is used by test code.
     * @param token Base64 encoded access token.
     * @param tenantUriNormalizer TenantUriNormalizer instance
     * @return decoded AccessToken.
     */
    @VisibleForTesting
    public AccessToken validateAccessToken(final String token, final TenantUriNormalizer tenantUriNormalizer) {

        // The tenant ID comes from the decoded claims: from the actor's OAuth2 client if an act
        // claim is present, otherwise from the principal claim.
        AccessToken accessTokenJwt = getAccessToken(token);
        String tenantId = getIssuerTenantIdFromAccessToken(accessTokenJwt);
        return validateAccessToken(accessTokenJwt, tenantId, tenantUriNormalizer);
    }

    /**
     * Validates the access token and returns the decoded token. A separate method is required in cases where
     * the caller already has both the normalized URLs and tenantId of the issuer
     *
     * @param token               Base64 encoded access token.
     * @param tenantId            Tenant ID
     * @param tenantUriNormalizer TenantUriNormalizer instance
     * @return decoded AccessToken.
     */
    @VisibleForTesting
    public AccessToken validateAccessToken(final String token, String tenantId, final TenantUriNormalizer tenantUriNormalizer) {

        AccessToken accessTokenJwt = getAccessToken(token);
        return validateAccessToken(accessTokenJwt, tenantId, tenantUriNormalizer);
    }


    /***
     * Validates the access token and returns the decoded token. A separate method is required in cases where
     * the caller already has both the normalized URLs and tenantId of the issuer
     * @param accessTokenJwt AccessToken
     * @param tenantId Tenant ID
     * @param tenantUriNormalizer TenantUriNormalizer instance
     * @return decoded AccessToken
     */
    @VisibleForTesting
    public AccessToken validateAccessToken(final AccessToken accessTokenJwt, String tenantId, final TenantUriNormalizer tenantUriNormalizer) {
        // Issuer is checked before the signature, then expiry, subject, scope and audience. Each
        // check throws InvalidTokenException on failure, and the token is returned only after all
        // of them pass.
        TokenClaims tokenClaims = accessTokenJwt.getAccessTokenClaims();
        validateIssuer(tokenClaims.getIssuer(), tenantUriNormalizer);
        awaitSignatureCheck(tokenSigningService.validateToken(tenantId, accessTokenJwt));
        validateExpiry(tokenClaims.getExpires());
        validateSubject(tokenClaims.getSubject());
        validateScope(tokenClaims.getScope());
        validateAudience(tokenClaims.getAudience(), tenantUriNormalizer);
        return accessTokenJwt;
    }

    /**
     * Validates the Id token and returns the decoded token.
     *
     * @param idToken     Base64 encoded id token.
     * @param tenantId    Tenant ID
     * @param tenantUriNormalizer TenantUriNormalizer instance
     * @return decoded IDToken.
     */
    @VisibleForTesting
    public IDToken validateIdToken(final String idToken, String tenantId, final TenantUriNormalizer tenantUriNormalizer) {
        IDToken idTokenJwt = getIdToken(idToken);
        IDTokenClaims idTokenClaims = idTokenJwt.getIDTokenClaims();
        validateIssuer(idTokenClaims.getIssuer(), tenantUriNormalizer);
        awaitSignatureCheck(tokenSigningService.validateToken(tenantId, idTokenJwt));
        validateExpiry(idTokenClaims.getExpires());
        validateSubject(idTokenClaims.getSubject());
        return idTokenJwt;
    }

    /**
     * The signature check runs asynchronously: it is waited for, so that a bad signature fails the
     * validation with the check's own exception.
     */
    private static void awaitSignatureCheck(final CompletableFuture<?> signatureCheck) {
        try {
            signatureCheck.join();
        } catch (CompletionException e) {
            final Throwable cause = ExceptionUtils.cleanse(e);
            throw cause instanceof RuntimeException runtimeException ? runtimeException : e;
        }
    }

    /**
     * Decode failures are logged here and surface only as InvalidTokenException, so callers never
     * see the JWTException.
     */
    @VisibleForTesting
    public AccessToken getAccessToken(final String token) {

        try {
            return AccessToken.decodeAccessToken(token);
        } catch (JWTException e) {
            log.error("Unable to decode the JWT Token", e);
            throw InvalidTokenException.tokenInValid();
        }
    }

    @VisibleForTesting
    public IDToken getIdToken(final String idToken) {

        try {
            return IDToken.decodeIDToken(idToken);
        } catch (JWTException e) {
            log.error("Unable to decode the JWT Token", e);
            throw InvalidTokenException.tokenInValid();
        }
    }

    @VisibleForTesting
    void validateIssuer(final String issuer, final TenantUriNormalizer tenantUriNormalizer) {

        if (StringUtils.isBlank(issuer)) {
            log.error("Missing issuer claim in the token");
            throw InvalidTokenException.tokenInValid();
        }
        // A null normalizer skips the issuer match, so only a non-blank issuer is required. When
        // matched, the comparison ignores case.
        if (tenantUriNormalizer != null && !urlBuilder.getTokenIssuer(tenantUriNormalizer).equalsIgnoreCase(issuer)) {
            log.error("Issuer in the token does not match");
            throw InvalidTokenException.tokenInValid();
        }
    }

    @VisibleForTesting
    void validateExpiry(final Long expiry) {

        // A missing expiry counts as expired. A token whose expiry second equals the current
        // instant exactly is still accepted. Example: expiry 1000 passes at 1000.000 but fails at
        // 1000.5.
        if (expiry != null && !isTokenExpired(expiry)) {
            return;
        }
        log.error("token is already expired {}", expiry);
        throw InvalidTokenException.tokenInValid();
    }

    @VisibleForTesting
    void validateSubject(final String subject) {

        if (StringUtils.isBlank(subject)) {
            log.error("Missing subject claim in the token");
            throw InvalidTokenException.tokenInValid();
        }
        // The subject must parse as a UUID. Any parse failure, not just IllegalArgumentException,
        // is turned into an invalid-token error.
        try {
            UUID.fromString(subject);
        } catch (Exception e) {
            log.error("Invalid subject claim in the token", e);
            throw InvalidTokenException.tokenInValid();
        }
    }

    @VisibleForTesting
    void validateAudience(final String audience, final TenantUriNormalizer tenantUriNormalizer) {

        if (StringUtils.isBlank(audience)) {
            log.error("Missing audience claim in the token");
            throw InvalidTokenException.tokenInValid();
        }
        // As with the issuer, a null normalizer skips the audience match. Only a non-blank value
        // is then needed.
        if (tenantUriNormalizer != null && !urlBuilder.getAudience(tenantUriNormalizer).equalsIgnoreCase(audience)) {
            log.error("Audience in the token does not match");
            throw InvalidTokenException.tokenInValid();
        }
    }

    @VisibleForTesting
    void validateScope(final String scope) {

        if (StringUtils.isBlank(scope)) {
            log.error("Missing scope claim in the token");
            throw InvalidTokenException.tokenInValid();
        }
        List<String> scopes = OAuth2Util.parseSpaceSeparatedString(scope);
        // Names are compared as Scope.toString() values. One known scope is enough to pass, and
        // any unknown scopes beside it are tolerated. A scope list containing only unknown values
        // is rejected.
        List<String> vidbEnumScopeNames = Stream.of(Scope.values()).map(Scope::toString).toList();
        if (Collections.disjoint(scopes, vidbEnumScopeNames)) {
            log.error("Token scopes are not valid");
            throw InvalidTokenException.tokenInValid();
        }
    }

    /**
     * Get the tenant Id of the issuer from the access token.
     * @param accessToken Access Token
     * @return tenant Id of the actor client for delegated tokens, otherwise from the principal claim.
     */
    @VisibleForTesting
    protected String getIssuerTenantIdFromAccessToken(final AccessToken accessToken) {
        // With an act claim the token is delegated, and its tenant comes from the actor's OAuth2
        // client rather than the principal.
        Object actClaim = accessToken.getAccessTokenClaims().getAct();
        if (actClaim != null) {
            // This is a delegated token. Get the tenant from the actor's OAuth2 client.
            try {
                TokenExchangeActor actor = mapper.convertValue(actClaim, TokenExchangeActor.class);
                UUID clientUUID = UUID.fromString(actor.getSubject());
                // get() blocks until the client lookup completes.
                OAuth2Client oAuth2Client = oauth2ClientService.getOAuth2ClientByUuid(clientUUID).get();
                return oAuth2Client.getTenantId();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ServiceCommunicationException(e);
            } catch (Exception ex) {
                Throwable t = ExceptionUtils.cleanse(ex);
                log.error("Failed to get act claim from delegated token.", t);
                throw TokenGenerationException.failedToGetActClaimFromDelegatedToken(t);
            }
        } else {
            String principleClaim = accessToken.getAccessTokenClaims().getPrinciple();
            return OAuth2Util.getTenantIdFromPrincipalClaim(principleClaim);
        }

    }

    /**
     * The expiry is read as epoch seconds in UTC, and sub-second precision is dropped.
     */
    private boolean isTokenExpired(Long expiry) {
        return LocalDateTime.ofEpochSecond(expiry, 0, ZoneOffset.UTC).isBefore(now());
    }

    /**
     * This is protected so tests can substitute a fixed time.
     */
    protected LocalDateTime now() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    private OAuth2ClientService oauth2ClientService;
}
