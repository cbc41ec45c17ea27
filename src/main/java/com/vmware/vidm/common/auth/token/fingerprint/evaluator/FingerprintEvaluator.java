package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintEvaluatorType;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Checks one part ("key[:metadata]") of a token fingerprint against the current request.
 */
public interface FingerprintEvaluator {

    /**
     * The type of fingerprint part this evaluator checks.
     */
    FingerprintEvaluatorType getType();

    /**
     * @param authRequestContext the current request
     * @param metadata           the text after ':' in the fingerprint part, if any
     */
    CompletableFuture<FingerprintEvaluationResult> validate(AuthRequestContext authRequestContext,
                                                            Optional<String> metadata);
}
