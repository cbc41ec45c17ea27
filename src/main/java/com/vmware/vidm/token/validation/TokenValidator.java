/*
 * Runs field checks on a token on the given executor and reports each problem through the shared
 * InvalidTokenException. A token must carry a user id or an OAuth client id. When fingerprint
 * metadata is present, its IP address must not be blank. After the checks the future yields the
 * same token entity.
 */
package com.vmware.vidm.token.validation;

import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.exception.InvalidTokenException;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

@ParametersAreNonnullByDefault
public class TokenValidator extends AbstractValidator<Token, InvalidTokenException> {

    public TokenValidator(final Executor executor,
                          final Token token) {
        super(executor, new InvalidTokenException(), token);
    }

    @Override
    public CompletableFuture<Token> validate() {
        final Token tokenEntity = getEntity();

        return CompletableFuture.supplyAsync(() -> {
            UUID userId = tokenEntity.getUserId();
            UUID oauthClientId = tokenEntity.getOauthClientId();

            // This fails only when both ids are null. A token with just a user id, or just a
            // client id, passes.
            if (userId == null && oauthClientId == null) {
                exception.withClientIdOrUserId(null, null);
            }

            validateFingerprintMetadataWhenPresent(tokenEntity);

            return tokenEntity;
        }, executor);
    }

    /**
     * Null metadata is skipped entirely. StringUtils.isBlank counts a null, empty or
     * whitespace-only IP address as blank.
     */
    private void validateFingerprintMetadataWhenPresent(Token token) {
        if (token.getFingerprintMetadata() != null) {
            FingerprintMetadata fingerprintMetadata = token.getFingerprintMetadata();

            if (StringUtils.isBlank(fingerprintMetadata.getIpAddress())) {
                exception.invalidFingerprintMetadata();
            }
        }
    }
}
