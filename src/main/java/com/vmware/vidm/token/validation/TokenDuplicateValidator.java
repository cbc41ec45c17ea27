/*
 * Checks on the given executor whether the data store already holds a token with the entity's
 * tenant id and token id. validate looks that pair up, and any hit is reported to the shared
 * DuplicateTokenException. After the check the future yields the entity being validated, not the
 * stored token.
 */
package com.vmware.vidm.token.validation;

import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.exception.DuplicateTokenException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TokenDuplicateValidator extends AbstractValidator<Token, DuplicateTokenException> {

    private TokenDataService tokenDataService;

    public TokenDuplicateValidator(final Executor executor,
                                   final TokenDataService tokenDataService,
                                   final Token token) {
        super(executor, new DuplicateTokenException(), token);

        this.tokenDataService = tokenDataService;
    }

    @Override
    public CompletableFuture<Token> validate() {
        final Token tokenEntity = getEntity();

        return tokenDataService
                .get(tokenEntity.getTenantId(), tokenEntity.getTokenId())
                .thenApplyAsync(token -> {
                    // An existing token's id is passed to withDuplicateToken. An empty lookup
                    // result adds nothing, and the entity is returned either way.
                    if (token.isPresent()) {
                        exception.withDuplicateToken(token.get().getTokenId());
                    }
                    return tokenEntity;
                }, executor);
    }
}
