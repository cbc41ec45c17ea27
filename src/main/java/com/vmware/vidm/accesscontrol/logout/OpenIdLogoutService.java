/*
 * Handles OpenID logout as one async chain: decode the ID token hint, validate it, look up its
 * client and check the requested post-logout redirect URI, revoke the access token named by the
 * at_jti claim, revoke the optional session token, then build the redirect URI with state. The
 * stages pass along the decoded IDToken, then the OAuth2Client, then the IDToken again. A failure
 * in any stage skips the rest and fails the returned future, except a not-found cause in the
 * access-token step, which counts as done. Each successful revocation is audited under the
 * username parsed from the token subject.
 */
package com.vmware.vidm.accesscontrol.logout;

import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.TokenSigningService;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidTokenSignature;
import com.vmware.vidm.accesscontrol.exceptions.OpenIdLogoutException;
import com.vmware.vidm.accesscontrol.exceptions.OpenIdPostLogoutRedirectUrlException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.token.IDToken;
import com.vmware.vidm.accesscontrol.validation.OAuth2ValidatorUtils;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.operations.TokenOperations;

import jakarta.annotation.Nonnull;

import java.net.URISyntaxException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Nonnull
@Service
@Validated
public class OpenIdLogoutService {

    private static final Logger log = LoggerFactory.getLogger(OpenIdLogoutService.class);

    /**
     * Query parameter name used to echo the caller's state back on the redirect.
     */
    private static final String STATE_PARAM = "state";

    /**
     * Passed to each Async stage and supplyAsync call, so that work runs on this executor instead
     * of the common pool.
     */
    private ContextPassingExecutor executor;
    private OAuth2ClientService oAuth2ClientService;
    private TokenSigningService tokenSigningService;
    private TokenOperations revocationsOperations;
    private AuditService auditService;
    private ExternalTokenService externalTokenService;

    @Autowired
    public OpenIdLogoutService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                               OAuth2ClientService oAuth2ClientService,
                               TokenSigningService tokenSigningService,
                               TokenOperations revocationsOperations,
                               ExternalTokenService externalTokenService,
                               AuditService auditService) {
        this.executor = executor;
        this.oAuth2ClientService = oAuth2ClientService;
        this.tokenSigningService = tokenSigningService;
        this.revocationsOperations = revocationsOperations;
        this.auditService = auditService;
        this.externalTokenService = externalTokenService;
    }

    /**
     * Revocations run before the redirect is built, so a blank logoutRedirectUri still revokes
     * both tokens and only then fails with OpenIdPostLogoutRedirectUrlException. The final stage
     * ignores its input and uses the request's URI, not the client's configured one, which
     * verifyRedirectUriMatches has already compared against it.
     */
    public CompletableFuture<String> logout(String tenantId,
                                            String idTokenHint,
                                            String logoutRedirectUri,
                                            String state,
                                            Optional<UUID> sessionTokenId) {
        return supplyAsync(() -> decodeIdToken(idTokenHint), executor)
                .thenComposeAsync(idToken -> tokenSigningService.validateToken(tenantId, idToken), executor)
                .thenComposeAsync(idToken ->
                        verifyRedirectUriMatches(tenantId, idToken, logoutRedirectUri)
                                .thenComposeAsync(client -> revokeAssociatedTokens(tenantId, client, idToken),
                                        executor)
                                .thenComposeAsync(client -> revokeSessionToken(tenantId, client, idToken, sessionTokenId),
                                        executor),
                        executor)
                .thenApplyAsync(idToken -> buildRedirectUri(logoutRedirectUri, state), executor);
    }

    /**
     * Only parses the JWT; validation happens in the next stage through tokenSigningService. A
     * parse failure is logged and rethrown as InvalidTokenSignature, which fails the chain before
     * any client lookup.
     */
    private IDToken decodeIdToken(String idTokenHint) {
        try {
            IDToken idToken = IDToken.decodeIDToken(idTokenHint);
            log.info("[decodeIdToken] IDToken for Subject:[{}]", idToken.getIDTokenClaims().getSubject());
            return idToken;
        } catch (JWTException e) {
            log.warn("[decodeIdToken] Invalid JWT Token received", e);
            throw new InvalidTokenSignature();
        }
    }

    /**
     * Hands the client to the next stage unchanged when the request has no redirect URI or the URI
     * matches; an exception thrown inside thenApply fails the returned future.
     */
    private CompletableFuture<OAuth2Client> verifyRedirectUriMatches(String tenantId,
                                                                     IDToken idToken,
                                                                     String logoutRedirectUri) {
        String clientId = getClientIdFromIdToken(idToken);
        return oAuth2ClientService.getOAuth2ClientInTenantHierarchy(tenantId, clientId)
                .thenApply(client -> {
                    // If no logout redirect URI is provided we bypass the validation
                    if (StringUtils.isBlank(logoutRedirectUri)) {
                        return client;
                    }

                    // Note: An empty post_logout_redirect_uri is rejected, as it results
                    // in the same behavior as not passing the parameter, but with
                    // the potential to cause redirection to an undesired location.
                    if (StringUtils.isBlank(client.getPostLogoutRedirectUri()) ||
                            !OAuth2ValidatorUtils.isValidRedirectUri(
                                    client.getPostLogoutRedirectUri(), logoutRedirectUri)) {
                        // Example: a client with no configured URI rejects any non-blank request
                        // URI, and a configured URI that isValidRedirectUri does not match also
                        // ends here.
                        log.warn("[verifyRedirectUriMatches] Redirect URI does not match. client:{}, request:{}",
                                client.getPostLogoutRedirectUri(), logoutRedirectUri);
                        throw OpenIdLogoutException.forInvalidRedirectUrl();
                    }

                    return client;
                });
    }

    /**
     * Exactly one audience entry is accepted and used as the client id; zero or two entries both
     * throw forInvalidIDTokenHint.
     */
    private String getClientIdFromIdToken(IDToken idToken) {
        // we need the audience to get a lookup a client
        if (idToken.getIDTokenClaims().getAudience().length == 1) {
            return idToken.getIDTokenClaims().getAudience()[0];
        }
        log.error("[getClientIdFromIdToken] invalid audience in the IDToken. audience:[{}]",
                idToken.getIDTokenClaims().getAudience());
        throw OpenIdLogoutException.forInvalidIDTokenHint();
    }

    private CompletableFuture<OAuth2Client> revokeAssociatedTokens(String tenantId,
                                                                   OAuth2Client client,
                                                                   IDToken idToken) {
        // The at_jti claim carries the access token's jti; without it no access-token revocation
        // happens and the client passes through.
        if (idToken.getIDTokenClaims().getCustomClaims().containsKey("at_jti")) {
            String accessTokenJti = (String) idToken.getIDTokenClaims()
                    .getCustomClaims().get("at_jti");

            log.debug("[revokeAssociatedTokens] client : {}, accessTokenJti : {}",
                    client.getClientId(), accessTokenJti);
            // The stored token is fetched by jti and auth time; exceptionally sits after the
            // compose, so failures from the fetch, the revocation or the audit all reach
            // handleException.
            return externalTokenService
                    .fetchFromTokenService(tenantId, accessTokenJti, idToken.getIDTokenClaims().getAuthTime())
                    .thenCompose(tokenInfoMedia -> revokeTokenUsingTokenInfoMedia(tenantId, client,  idToken, accessTokenJti, tokenInfoMedia))
                    .exceptionally(e -> handleException(client, e));
        }

        log.warn("[revokeAssociatedTokens] ID Token does not contain at_jti claim," +
                " but client has the URL configured. This can happen if IDToken is " +
                "created before the client was configured with a logout redirect uri. " +
                "So allowing the request to go through without revocation.");

        return completedFuture(client);
    }

    private CompletableFuture<OAuth2Client> revokeTokenUsingTokenInfoMedia(String tenantId, OAuth2Client client, IDToken idToken, String accessTokenJti, Token tokenInfoMedia) {
        log.info("[revokeTokenUsingTokenInfoMedia] Revoking token referenceTokenId : {}, jti : {}, tokenId : {}",
                tokenInfoMedia.getReferenceTokenId(), accessTokenJti, tokenInfoMedia.getTokenId());
        // Prefers the reference token id when it is not blank, else the token's own id; a token
        // with reference id R and id T revokes R, while one with a blank reference id revokes T.
        String tokenId = isNotBlank(tokenInfoMedia.getReferenceTokenId()) ?
                tokenInfoMedia.getReferenceTokenId() : tokenInfoMedia.getTokenId();

        // The audit runs only after revocation succeeds; the stage then swaps back to the client
        // so the chain keeps its OAuth2Client type.
        return revokeToken(tenantId, tokenId)
                .thenComposeAsync(response -> auditTokenRevocation(tenantId, client, idToken, accessTokenJti), executor)
                .thenApply(none -> client);
    }

    /**
     * Recovery for revokeAssociatedTokens: returning the client lets logout continue, while any
     * other cause is logged and rethrown wrapped in ServiceCommunicationException, which fails the
     * logout.
     */
    private OAuth2Client handleException(OAuth2Client client, Throwable e) {
        Throwable cleanse = ExceptionUtils.cleanse(e);
        // a token that is not found is treated as nothing left to revoke
        if (cleanse instanceof ScNotFoundException) {
            return client;
        }
        log.warn("[handleException] Exception occurred : ", cleanse);
        throw new ServiceCommunicationException(cleanse);
    }

    /**
     * With a session token id, revokes that token and audits under that id; a revocation failure
     * here has no not-found recovery and fails the logout. Without an id, the ID token passes
     * through unchanged.
     */
    private CompletableFuture<IDToken> revokeSessionToken(String tenantId,
                                                          OAuth2Client client,
                                                          IDToken idToken,
                                                          Optional<UUID> tokenIdOpt) {
        return tokenIdOpt.map(tokenUuid -> {
            String tokenId = tokenUuid.toString();
            return revokeToken(tenantId, tokenId)
                    .thenComposeAsync(vOid -> auditTokenRevocation(tenantId, client, idToken, tokenId), executor);
        }).orElseGet(() -> {
            log.info("Session token for client {} does not contain jti claim. " +
                "So allowing the request to go through without session token revocation.", client.getClientId());
            return completedFuture(idToken);
        });
    }

    /**
     * The success log is written before auditing; the audit call runs on the executor and the
     * stage yields the ID token, discarding the audit result.
     */
    private CompletableFuture<IDToken> auditTokenRevocation(String tenantId, OAuth2Client client, IDToken idToken, String tokenId) {
        log.info("Successfully revoked token for token id {} ", tokenId);
        return supplyAsync(
                () -> auditService.auditTokenRevoke(tokenId, client,
                        parseUsername(idToken.getIDTokenClaims().getSubject()),
                        "Token revoked successfully", tenantId), executor)
                .thenApply(none -> idToken);
    }

    /**
     * Strips everything from the last '@': "user1@tenantA" gives "user1" and "a@b@c" gives "a@b".
     * A subject with no '@' (index -1) or one starting with '@' (index 0) is returned whole.
     */
    protected String parseUsername(String subject) {
        int usernameSubstringIndex = subject.lastIndexOf('@');
        return usernameSubstringIndex > 0 ? subject.substring(0, usernameSubstringIndex) : subject;
    }

    /**
     * Passes true as the third argument on every call. Success is logged and mapped to null;
     * failure is logged and rethrown as ServiceCommunicationException around the cleansed cause,
     * so the returned future completes exceptionally. The final thenAccept only narrows the result
     * type to Void.
     */
    private CompletableFuture<Void> revokeToken(String tenantId, String tokenId) {
        log.info("Invoking tokenId service endpoint to revoke tokenId with id {}", tokenId);
        return revocationsOperations.revokeToken(tenantId, tokenId, true)
                .thenApply(response -> {
                    log.info("Successfully revoked tenant:[{}], token:[{}]", tenantId, tokenId);
                    return null;
                })
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanse(e);
                    log.error("Failed to revoke tokenId: [{}] from Token Service", tokenId, throwable);
                    throw new ServiceCommunicationException(throwable);
                })
                .thenAccept(none -> {
                });
    }

    /**
     * A blank URI throws OpenIdPostLogoutRedirectUrlException; by this point both revocations have
     * already completed.
     */
    private String buildRedirectUri(String logoutRedirectUri, String state) {
        if (StringUtils.isBlank(logoutRedirectUri)) {
            log.debug("Post logout redirect uri not present either in request or in client, redirecting to handler");
            throw new OpenIdPostLogoutRedirectUrlException();
        }

        try {
            URIBuilder uriBuilder = new URIBuilder(logoutRedirectUri);
            // A blank state is left off; otherwise state is appended to any existing query, so a
            // URI with query x=1 and state abc yields x=1&state=abc.
            if (StringUtils.isNotBlank(state)) {
                uriBuilder.addParameter(STATE_PARAM, state);
            }
            String redirectUri = uriBuilder.build().toString();
            log.info("Redirecting the client back to destination: [{}]", redirectUri);
            return  redirectUri;
        } catch (URISyntaxException e) {
            log.error("Failed to construct redirect URI: [{}]", logoutRedirectUri, e);
            throw OpenIdLogoutException.forInvalidRedirectUrl();
        }
    }

}
