/*
 * Looks up the user for a login through UserFetcher and picks one lookup source in fixed priority:
 * a previously resolved user context, by UUID or else by username and domain, then an identifier
 * hint when hints are allowed, then the subject UUID from the token context. When no source
 * applies it returns an already completed empty Optional without calling the fetcher. The fetched
 * context is wrapped in an Optional on the injected executor, and a fetch that completes
 * exceptionally is logged at debug and becomes an empty result.
 */
package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.user.UserIdentifier;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
class UserContextResolver {

    private static final Logger log = LoggerFactory.getLogger(UserContextResolver.class);

    private final ContextPassingExecutor executor;

    private final UserFetcher userFetcher;

    @Autowired
    public UserContextResolver(UserFetcher userFetcher,
                               @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.userFetcher = userFetcher;
        this.executor = executor;
    }

    public CompletableFuture<Optional<UserContext>> tryResolveUserContext(LoginContext loginContext,
                                                                          boolean resolveUsingHints) {
        // At this stage we should have one of:
        // 1. a previously resolved user context
        // 2. a username/domain hint
        // 3. or userId from token
        // If none is present, return an empty context
        if (!loginContext.getTokenContext().isPresent()
                && !loginContext.getUserIdentifier().isPresent()
                && !loginContext.getUserContext().isPresent()) {
            // This early exit covers only the case where all three sources are absent; a hint with
            // hints disabled and no token is handled by the final else below.
            log.debug("No token context or user identifier hint or previously resolved user Uuid, skipping user lookup");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        Optional<UserContext> userContextOptional = loginContext.getUserContext();
        final CompletableFuture<UserContext> fetchUserContextFuture;
        // An existing user context takes precedence over both the identifier hint and the token.
        if (userContextOptional.isPresent()) {
            UserContext userContext = userContextOptional.get();
            final Optional<UUID> userUuidOptional = userContext.getUserUuid();
            if (userUuidOptional.isPresent()) {
                final UUID userUuid = userUuidOptional.get();
                log.debug("trying to fetch user based on user Uuid from existing user context: {}", userUuid);
                fetchUserContextFuture = userFetcher.fetchUserById(loginContext.getTenantId(),
                        userUuid);
            } else {
                log.debug("trying to fetch user based on username and domain on existing user context");
                // Searches on the "userName" attribute; an empty domain is passed as an empty
                // list, a present one as a single-element list.
                fetchUserContextFuture = userFetcher.fetchUser(loginContext.getTenantId(),
                        "userName",
                        userContext.getUsername(),
                        userContext.getDomain().map(Collections::singletonList).orElse(Collections.emptyList()));
            }
        } else {
            Optional<UserIdentifier> userIdentifierOptional = loginContext.getUserIdentifier();
            Optional<TokenContext> tokenContextOptional = loginContext.getTokenContext();
            // The hint is used only when resolveUsingHints is true; otherwise control falls
            // through to the token branch even if a hint is present.
            if (resolveUsingHints && userIdentifierOptional.isPresent()) {
                UserIdentifier userIdentifier = userIdentifierOptional.get();
                log.debug("trying to fetch user based on user identifier hint and domain");

                // The attribute to search on comes from the identifier's format, and the login's
                // domain hint narrows the search in the same list form as above.
                fetchUserContextFuture = userFetcher.fetchUser(loginContext.getTenantId(),
                    userIdentifier.getIdentifierFormat().getUserAttributeName(),
                    userIdentifier.getIdentifier(),
                    loginContext.getDomainHint().map(Collections::singletonList).orElse(Collections.emptyList()));
            } else if (tokenContextOptional.isPresent()) {
                TokenContext tokenContext = tokenContextOptional.get();
                log.debug("trying to fetch user based on subject in token: {}", tokenContext.getUserUuid());
                fetchUserContextFuture = userFetcher.fetchUserById(loginContext.getTenantId(),
                        tokenContext.getUserUuid());

            }
            else {
                // Reached when only an identifier hint exists but resolveUsingHints is false.
                return CompletableFuture.completedFuture(Optional.empty());
            }
        }
        // Optional::of throws if the fetch completes with null, and exceptionally turns that, like
        // any fetch failure, into an empty result logged at debug.
        return fetchUserContextFuture.thenApplyAsync(Optional::of, executor).exceptionally((e) -> {
            log.debug("Try fetch user did not find a unique user", e);
            return Optional.empty();
        });
    }
}
