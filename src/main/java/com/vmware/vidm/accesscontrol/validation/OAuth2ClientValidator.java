/*
 * Checks an OAuth2Client through one chain of asynchronous stages on the supplied executor. The
 * stages check the combined redirect URI lengths, the redirect and post-logout URL formats, the
 * additional claims, the refresh-token TTLs, the grant types and the scopes, and last the
 * fingerprint network range. Each stage reads the shared entity and exception fields set in the
 * constructor instead of the previous stage's value, so the chain passes on only ordering.
 * Additional-claim problems throw a new OAuth2ClientInvalidException at once, which completes the
 * future exceptionally and skips every later stage. The other checks report through the shared
 * exception, and a successful future yields the same entity.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.auth.token.IdTokenClaimsMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimDestinationType;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.validator.RedirectUrlValidator;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.validation.AbstractValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that provided OAuth2Client object is valid, i.e. all fields have correct format and
 * combination.
 */
public class OAuth2ClientValidator extends AbstractValidator<OAuth2Client, OAuth2ClientInvalidException> {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientValidator.class);
    /**
     * Inclusive upper bound on additional claims: a list of exactly 100 passes and a list of 101
     * fails.
     */
    public static final int ADDITIONAL_CLAIMS_MAX_COUNT = 100;

    private TenantSettingsOperations tenantSettingsOperations;
    /**
     * Compared against the raw length of each whole URI string, which may hold several URIs
     * together; blank strings are never measured.
     */
    private int combinedRedirectUrisMaxLength;

    public OAuth2ClientValidator(ContextPassingExecutor executor, OAuth2Client entity,
                                 TenantSettingsOperations tenantSettingsOperations, int combinedRedirectUrisMaxLength) {
        super(executor, new OAuth2ClientInvalidException(), entity);
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.combinedRedirectUrisMaxLength = combinedRedirectUrisMaxLength;
        IdTokenClaimsMedia.generateSupportedClaims();
    }

    @Override
    public CompletableFuture<OAuth2Client> validate() {
        // Each stage starts only when the previous one completes normally. The fingerprint check
        // comes last because it returns its own future, which thenComposeAsync flattens into the
        // returned future on this.executor.
        return CompletableFuture.supplyAsync(this::validateRedirectUrisLength, executor)
                                .thenApply(none -> validateRedirectUrlInOAuth2Client())
                                .thenApply(none -> validatePostLogoutRedirectUrl())
                                .thenAccept(none -> validateAdditionalClaims(entity.getAdditionalClaims()))
                                .thenApply(none -> validateTTLs())
                                .thenAccept(none -> {
                                    if (!OAuth2ValidatorUtils.isValidGrantTypes(entity.getGrantTypes())) {
                                        log.debug("Invalid Grant Type value for client: {} value: {} ",
                                                  entity.getClientId(), entity.getGrantTypes());
                                        exception.forInvalidGrantType();
                                    }
                                })
                                .thenApply(none -> {
                                    // Scopes are judged together with the grant types, so the same
                                    // scopes can pass for one set of grants and fail for another.
                                    if (!OAuth2ValidatorUtils.isValidScopes(entity.getScopes(), entity.getGrantTypes())) {
                                        log.debug("Invalid Scope value for client: {} value: {} ",
                                                entity.getClientId(), entity.getScopes());
                                        exception.forInvalidScope();
                                    }
                                    return entity;
                                })
                                .thenComposeAsync(none -> {
                                    // A null range skips the lookup entirely and completes at once
                                    // with the entity.
                                    if (entity.getFingerprintNetworkRange() != null) {
                                        return new FingerprintRangeValidator(tenantSettingsOperations)
                                         .validate(entity.getTenantId(), entity.getFingerprintNetworkRange())
                                         .thenApply(isValid -> {
                                            // Only an explicit false flags the org network; a null
                                            // result passes, because Boolean.FALSE.equals(null) is
                                            // false.
                                            if (Boolean.FALSE.equals(isValid)) {
                                                log.debug("Org network not found. Invalid org network uuid");
                                                exception.forInvalidOrgNetwork();
                                            }
                                           return entity;
                                         });
                                    } else {
                                        return CompletableFuture.completedFuture(entity);
                                    }
                                }, this.executor);
    }

    private OAuth2Client validatePostLogoutRedirectUrl() {
        OAuth2Client oAuth2Client = entity;

        // The post-logout URI is checked whatever the grant types are, unlike the redirect URI
        // below.
        if (!(new RedirectUrlValidator().isValid(oAuth2Client.getPostLogoutRedirectUri(), null))) {
            log.debug("Invalid Post logout redirect URI for client: {} value: {} ",
                      entity.getClientId(), entity.getPostLogoutRedirectUri());
            exception.forInvalidRedirectUrl();
        }

        return oAuth2Client;
    }

    private OAuth2Client validateRedirectUrlInOAuth2Client() {
        OAuth2Client oAuth2Client = entity;

        // The format check runs only when the grant types contain the AUTHORIZATION_CODE string (a
        // case-sensitive substring match) and the redirect URI is not blank, so a blank redirect
        // URI always passes here.
        if (StringUtils.contains(oAuth2Client.getGrantTypes(), GrantType.AUTHORIZATION_CODE.toString())
            && StringUtils.isNotBlank(oAuth2Client.getRedirectUri())
            && !(new RedirectUrlValidator().isValid(oAuth2Client.getRedirectUri(), null))) {
            log.debug("Invalid Redirect URI for client: {} value: {} ",
                      entity.getClientId(), entity.getRedirectUri());
            exception.forInvalidRedirectUrl();
        }

        return oAuth2Client;
    }

    private OAuth2Client validateTTLs() {
        OAuth2Client oAuth2Client = entity;

        // Refresh TTLs are validated only for clients that have the refresh grant; other clients
        // may carry any TTL values.
        if (isRefreshTokenGrant(oAuth2Client)) {
            if (!OAuth2ValidatorUtils.isValidRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL())) {
                log.debug("Invalid Refresh Token TTL value for client: {} value: {} ",
                          oAuth2Client.getClientId(), oAuth2Client.getRefreshTokenTTL());
                exception.forInvalidRefreshTokenTTL();
            }
            if (!OAuth2ValidatorUtils.isValidRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL())) {
                log.debug("Invalid Refresh Token Idle TTL for client: {} value: {} ",
                          oAuth2Client.getClientId(), oAuth2Client.getRefreshTokenIdleTTL());
                exception.forInvalidRefreshTokenIdleTTL();
            }
        }

        return oAuth2Client;
    }

    private boolean isRefreshTokenGrant(OAuth2Client oAuth2Client) {
        // Unlike the authorization-code test above, this match is case-insensitive; isNotBlank
        // also keeps null grant types from matching.
        return StringUtils.isNotBlank(oAuth2Client.getGrantTypes()) &&
               StringUtils.containsIgnoreCase(oAuth2Client.getGrantTypes(), GrantType.REFRESH_TOKEN.toString());
    }

    /**
     * The list must not be null, because size() is called on it directly. The count limit runs
     * first, so the reserved-name and duplicate scans never see an oversized list, and the first
     * failing check throws.
     */
    public void validateAdditionalClaims(List<AdditionalClaim> claims) {
        disallowAdditionalClaimsToExceedLimit(claims);
        disallowAdditionalClaimsToBeReservedClaims(claims);
        disallowAdditionalClaimsDuplication(claims);
    }

    private void disallowAdditionalClaimsToExceedLimit(List<AdditionalClaim> claims) {
        if (claims.size() > ADDITIONAL_CLAIMS_MAX_COUNT) {
            log.warn("OAuth 2 client validation: Maximum number of additional claims exceeded." );
            throw new OAuth2ClientInvalidException().forAdditionalClaimsMaxCountExceeded();
        }
    }

    private void disallowAdditionalClaimsDuplication(List<AdditionalClaim> claims) {
        // Duplicates are keyed by destination claim name plus destination type. For example, claim
        // "x" sent to two different destination types passes, but "x" sent twice to the same type
        // throws at the second occurrence.
        Set<Pair<String, AdditionalClaimDestinationType>> unique = new HashSet<>();
        claims.stream()
              .map(claim -> new ImmutablePair<>(claim.getDestinationClaim(), claim.getDestination()))
              .forEach(pair -> {
                   if (!unique.add(pair)) {
                       log.warn("OAuth 2 client validation: A duplicate additional claim found in request {}.", pair.getKey());
                       throw new OAuth2ClientInvalidException().forAdditionalClaimsCannotBeDuplicating(pair.getKey());
                   }
               });
    }

    private void disallowAdditionalClaimsToBeReservedClaims(List<AdditionalClaim> claims) {
        // The reserved names are the IdTokenClaimsMedia supported claims, regenerated on each
        // call; only the first clashing claim in list order is reported.
        List<String> supportedClaims = IdTokenClaimsMedia.generateSupportedClaims();

        Optional<AdditionalClaim> duplicate =
            claims.stream()
                  .filter(additionalClaim -> supportedClaims.contains(additionalClaim.getDestinationClaim()))
                  .findFirst();

        if (duplicate.isPresent()) {
            String claim = duplicate.get().getDestinationClaim();
            log.warn("OAuth 2 client validation: An attempt to use reserved claim '{}' as additional claim found.", claim);
            throw new OAuth2ClientInvalidException().forAdditionalClaimsCannotBeReservedClaims(claim);
        }
    }

    private OAuth2Client validateRedirectUrisLength() {
        OAuth2Client client = entity;

        // The two lengths are checked independently, so both problems can be reported for one
        // client.
        if (urisLengthExceedsMax(client.getRedirectUri())) {
            log.warn("redirectURI total length for client: {} exceeds maximum.", client.getClientId());
            exception.forExceedingRedirectUrlsLength();
        }

        if (urisLengthExceedsMax(client.getPostLogoutRedirectUri())) {
            log.warn("postLogoutRedirectURI total length for client: {} exceeds maximum.", client.getClientId());
            exception.forExceedingPostLogoutRedirectUrlsLength();
        }

        return client;
    }

    private boolean urisLengthExceedsMax(String uris) {
        // With a limit of 2000, a 2001-character string exceeds it and a 2000-character one does
        // not; null or whitespace-only strings never exceed it.
        return StringUtils.isNotBlank(uris) && uris.length() > this.combinedRedirectUrisMaxLength;
    }
}
