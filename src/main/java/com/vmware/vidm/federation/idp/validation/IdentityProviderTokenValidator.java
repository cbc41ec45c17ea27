/*
 * Checks the caller's token only when the identity provider is of type LDAP, reading the token
 * from the Vert.x routing context under the key "token"; SAML, OIDC and any other type pass
 * through unchecked. validate runs this check on the given executor and completes with the same
 * entity, recording problems on the inherited exception instead of throwing here.
 */
package com.vmware.vidm.federation.idp.validation;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Validates IdentityProvider entity token based on entity IdpType.
 * For SAML and OIDC validator skips any check and just passes the result.
 * For embedded identity provider, token needs a 'SERVICE' principal type and the 'system' scope.
 */
public class IdentityProviderTokenValidator extends AbstractValidator<IdentityProvider,
                                                                      InvalidIdentityProviderException> {

    /**
     * Request context the token is read from, kept so the asynchronous task can reach it.
     */
    private final RoutingContext routingContext;

    public IdentityProviderTokenValidator(final RoutingContext routingContext, final IdentityProvider identityProvider,
                                          final Executor executor) {
        super(executor, new InvalidIdentityProviderException(), identityProvider);
        this.routingContext = routingContext;
    }

    @Override
    public CompletableFuture<IdentityProvider> validate() {
        // Read on the calling thread before the task is submitted to the executor.
        final IdentityProvider identityProviderEntity = getEntity();
        return CompletableFuture.supplyAsync(() -> {
            if (identityProviderEntity.getIdpType() == IdpType.LDAP) {
                validateEmbeddedIdentityProviders(routingContext);
            }

            return identityProviderEntity;
        }, executor);
    }

    private void validateEmbeddedIdentityProviders(RoutingContext routingContext) {
        final Optional<AuthToken> authTokenOptional = Optional.ofNullable(routingContext.get("token"));

        // A missing token records one error and returns early, so the permission check below is
        // never reached without a token.
        if (authTokenOptional.isEmpty()) {
            exception.withMissingTokenForEmbeddedIdentityProvider();
            return;
        }
        final AuthToken authToken = authTokenOptional.get();
        // Both conditions must hold: a SERVICE token lacking the system scope, or a system-scoped
        // token of another principal type, gets the same insufficient-permissions flag.
        if (!authToken.getPrincipalType().equals("SERVICE")
            || !authToken.hasScope("system")) {
            exception.withInsufficientTokenPermissionsForEmbeddedIdentityProvider();
        }
    }
}
