/*
 * Turns the auth-context claim of an AuthToken into an optional TokenContext, without blocking, on
 * the injected executor. The claim string is read and then decoded as a JSON list of
 * AuthContextInClaim entries. Entries that are null or that lack a type id, a SAML authn context
 * or a positive auth time are dropped, and each remaining entry becomes an AuthContext with a UTC
 * timestamp. A missing claim, a list with no valid entry and any failure along the way all give an
 * empty Optional instead of a failed future.
 */
package com.vmware.vidm.federation.login.context;

import static com.vmware.vidm.federation.ruleset.model.AuthTypeOwner.INTERNAL;
import static com.vmware.vidm.federation.ruleset.model.AuthTypeOwner.THIRDPARTY;
import static io.vertx.core.json.jackson.JacksonCodec.decodeValue;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.token.AuthContextInClaim;
import com.vmware.vidm.federation.token.TokenContext;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Utility that resolves {@link TokenContext} inside a {@link AuthToken} object.
 */
@Component
@ParametersAreNonnullByDefault
public class TokenContextResolver {

    private static final Logger log = LoggerFactory.getLogger(TokenContextResolver.class);

    /**
     * The claim holds whole seconds, so the nanosecond part passed to LocalDateTime.ofEpochSecond
     * is fixed at zero.
     */
    private static final int ZERO_NANOS = 0;

    private ContextPassingExecutor executor;

    @Autowired
    public TokenContextResolver(@Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.executor = executor;
    }

    /**
     * Resolve token claims with auth context and user information.
     *
     * @param authToken is an existing JWT token
     * @return instance of {@link CompletableFuture} with {@link TokenContext}
     */
    public CompletableFuture<Optional<TokenContext>> resolveTokenContext(AuthToken authToken) {
        // extract context Json
        return CompletableFuture.supplyAsync(authToken::getAuthContext, executor)
                // convert Json into auth context
                .<Optional<TokenContext>>thenCompose(ctxClaim -> {
                    // A missing claim returns an already completed empty result, so no decode task
                    // is submitted for it.
                    if (ctxClaim == null) {
                        log.warn("Auth context claim in token is not present");
                        return completedFuture(empty());
                    }
                    // Decoding runs as a second task on the executor; malformed JSON completes
                    // this future exceptionally, and the handler at the end turns that into empty.
                    // Null list elements are filtered out first, so isValidCtxInClaim never
                    // receives null.
                    return supplyAsync(() -> decodeValue(ctxClaim, new TypeReference<List<AuthContextInClaim>>() {
                    }), executor)
                            .thenApply(authMethodList -> authMethodList.stream()
                                    .filter(Objects::nonNull)
                                    .filter(this::isValidCtxInClaim)
                                    .map(this::extractAuthContext)
                                    .collect(Collectors.toList()))
                            .thenApply(authContexts -> Optional.of(authContexts)
                                    .filter(ctxList -> !ctxList.isEmpty())
                                    .map(ctxList -> {
                                        // Reached only when at least one entry passed validation,
                                        // because the Optional.of(list).filter(non-empty) step
                                        // turns an all-invalid claim into empty.
                                        log.info("Found token in request for userId: {} and token Id: {}",
                                                authToken.getSubject(), authToken.getTokenId());
                                        // UUID.fromString throws for a subject that is not a UUID,
                                        // which also ends in the exceptionally branch. The parent
                                        // id is wrapped with of rather than ofNullable because
                                        // getParentId falls back to the token id.
                                        return new TokenContext(authToken.getTokenId().toString(),
                                                UUID.fromString(authToken.getSubject()),
                                                ctxList,
                                                ofNullable(authToken.getDeviceId()).filter(StringUtils::isNotBlank),
                                                of(getParentId(authToken)),
                                                ofNullable(authToken.getWorkspaceId())
                                                        .filter(StringUtils::isNotBlank),
                                                ofNullable(authToken.getClientId()).filter(StringUtils::isNotBlank));
                                    }));
                })
                .exceptionally(ex -> {
                    // Catches a failure from any earlier stage, including the first read of the
                    // claim, and logs the claim by reading it again.
                    log.error("Unable to parse auth context claim in token: {}", authToken.getAuthContext(), ex);
                    return Optional.empty();
                });
    }

    // Authentication time from the token will be in seconds.
    // It is converted into a UTC LocalDateTime with zero nanos.
    private AuthContext extractAuthContext(AuthContextInClaim authCtxInClaim) {
        log.debug("Extracted auth context from token: {}", authCtxInClaim);
        long authTimeAtEpochSeconds = authCtxInClaim.getAuthTimeInSeconds();
        String samlAuthNContext = authCtxInClaim.getSamlAuthnContext();
        // The owner is INTERNAL when isIdmAuthType is true, otherwise THIRDPARTY.
        AuthType authType = new AuthType(authCtxInClaim.getAuthTypeUuid(),
                authCtxInClaim.isIdmAuthType() ? INTERNAL : THIRDPARTY);
        return new AuthContext(authType,
                samlAuthNContext,
                LocalDateTime.ofEpochSecond(authTimeAtEpochSeconds, ZERO_NANOS, ZoneOffset.UTC));
    }

    /**
     * An entry is kept only if its type UUID and SAML authn context are non-null and its auth time
     * is strictly positive; an entry with time 0 or -5 is dropped.
     */
    private boolean isValidCtxInClaim(AuthContextInClaim authCtxInClaim) {
        return authCtxInClaim.getAuthTypeUuid() != null
                && authCtxInClaim.getSamlAuthnContext() != null
                && authCtxInClaim.getAuthTimeInSeconds() > 0;
    }

    /**
     * A null or blank parent id such as "  " falls back to the token's own id as a string, so the
     * result is never empty when the token id is set.
     */
    private String getParentId(AuthToken authToken) {
        return ofNullable(authToken.getParentId()).filter(StringUtils::isNotBlank)
                .orElse(authToken.getTokenId().toString());
    }
}
