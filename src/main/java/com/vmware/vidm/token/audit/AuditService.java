/*
 * Declares asynchronous audit operations for token events: creating and claiming one-time access
 * tokens, revoking tokens by token id, reference token id, user id, a set of user ids or OAuth
 * client id, fingerprint validation failures, and token generation. Every method returns a
 * CompletableFuture of an Optional, so callers need not block and must handle an empty result. The
 * one-time token and revocation methods take the outcome as a boolean success flag and an Optional
 * error message.
 */
package com.vmware.vidm.token.audit;

import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.model.TokenFingerprintFailureNotification;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface AuditService {

    CompletableFuture<Optional<Action>> auditOneTimeTokenGeneration(final String tenantId,
            final String claims,
            final long expires,
            final boolean success,
            Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditOneTimeTokenRedemption(final String tenantId,
            final String claims,
            final boolean success,
            Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenRevocationById(final String tenantId,
            final boolean success,
            final String token, Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenRevocationByReferenceTokenId(final String tenantId,
            final boolean success,
            final String referenceTokenId, Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenRevocationByUserId(final String tenantId,
            final boolean success,
            final String userId, Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenRevocationByUserIds(final String tenantId,
            final boolean success,
            final Set<String> userIds, Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenRevocationByOAuthClientId(final String tenantId,
            final boolean success,
            final String oAuthClientId, Optional<String> errorMessage);

    CompletableFuture<Optional<Action>> auditTokenFingerprintValidationFailure(String tenantId, FingerprintMetadata fingerprintMetadata,
            @Valid TokenFingerprintFailureNotification tokenFingerprintFailureNotification,
            Optional<String> networkNameOptional);

    /**
     * Returns Optional<Audit> rather than Optional<Action>, and the caller supplies the audit
     * type.
     */
    CompletableFuture<Optional<Audit>> auditTokenGeneration(final Token token, final Audit.Type auditType);
}
