/*
 * Checks that a token's fingerprint claim matches the request it arrives with. The claim is split
 * into a version, one-letter evaluator parts with optional metadata, and a final hash. Each
 * evaluator from the factory checks the request context asynchronously, and the outputs are joined
 * in claim order and compared, as SHA-256 hex, with the hash. The inner check yields a pair of
 * (valid, monitoring); the outer step turns monitoring failures into acceptance and reports every
 * failure to the optional notification service before completing.
 */
package com.vmware.vidm.common.auth.token.fingerprint;

import static com.vmware.vidm.common.auth.token.fingerprint.FingerprintConsts.EVALUATOR_SEPARATOR;
import static com.vmware.vidm.common.auth.token.fingerprint.FingerprintConsts.FINGERPRINT_CLAIM;
import static com.vmware.vidm.common.auth.token.fingerprint.FingerprintConsts.FINGERPRINT_SEPARATOR;
import static com.vmware.vidm.common.auth.token.fingerprint.FingerprintConsts.VERSION_1;
import static com.vmware.vidm.common.auth.token.fingerprint.FingerprintEvaluatorType.NETWORK_RANGE;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.vmware.horizon.common.utils.collections.Pair;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.auth.token.Token;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.FingerprintEvaluationResult;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.FingerprintEvaluator;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.FingerprintEvaluatorFactory;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class AuthTokenFingerprintValidatorService {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenFingerprintValidatorService.class);
    /**
     * Passed as the token when validation starts from ids rather than a token, so the failure
     * notification then carries no token.
     */
    private static final Token NO_TOKEN = null;

    private final FingerprintEvaluatorFactory fingerprintEvaluatorFactory;
    private final FingerprintFailureNotificationService fingerprintFailureNotificationService;

    private static final boolean FAILED = false;
    private static final boolean ALLOWED = true;
    /**
     * Shared results for early exits: the first value says whether the fingerprint passed, the
     * second whether monitoring-only mode applies.
     */
    private static final Pair<Boolean, Boolean> FAILED_NO_MONITORING_PAIR = new Pair<>(FAILED, false);
    private static final Pair<Boolean, Boolean> ALLOWED_NO_MONITORING_PAIR = new Pair<>(ALLOWED, false);

    private static final String MSG_MONITORING = "allowed, only monitoring";
    private static final String MSG_DENIED = "denied";

    public AuthTokenFingerprintValidatorService(FingerprintEvaluatorFactory fingerprintEvaluatorFactory,
                                                @Nullable FingerprintFailureNotificationService fingerprintFailureNotificationService) {
        this.fingerprintEvaluatorFactory = fingerprintEvaluatorFactory;
        this.fingerprintFailureNotificationService = fingerprintFailureNotificationService;
    }

    /**
     * Tokens without a fingerprint claim, and requests flagged to skip, pass at once and no
     * evaluator runs. Otherwise the token's tenant is written into the caller's own context, which
     * the evaluators then see.
     */
    public CompletableFuture<Boolean> isValidFingerprint(Token authToken, AuthRequestContext authRequestContext) {
        String fingerprint = (String) authToken.getClaim(FINGERPRINT_CLAIM);

        if (StringUtils.isBlank(fingerprint)) {
            log.debug("No fingerprint found in the claims, allowing the request to go through.");
            return CompletableFuture.completedFuture(true);
        }

        if (authRequestContext.isSkipTokenFingerprintValidation()) {
            log.debug("Skipping fingerprint validation. TenantId: [{}], TokenId: [{}]",
                    authToken.getTenantId(), authToken.getTokenId());
            return CompletableFuture.completedFuture(true);
        }

        authRequestContext.withTenantId(authToken.getTenantId());
        return validateFingerprint(authToken.getTenantId(), authToken.getTokenId().toString(),
                authToken, authRequestContext, fingerprint);
    }


    /**
     * Entry point for callers that have ids but no token; its argument order differs from the
     * private overload it forwards to.
     */
    public CompletableFuture<Boolean> validateFingerprint(String tenantId,
                                                          AuthRequestContext authRequestContext,
                                                          String tokenId,
                                                          String fingerprint) {
        return validateFingerprint(tenantId, tokenId, NO_TOKEN, authRequestContext, fingerprint);
    }

    private CompletableFuture<Boolean> validateFingerprint(String tenantId,
                                                           String tokenId,
                                                           Token token,
                                                           AuthRequestContext authRequestContext,
                                                           String fingerprint) {
        // Monitoring turns a failure into acceptance: (false, true) gives true and (false, false)
        // gives false. A failure is reported in both cases, and the returned future completes only
        // after the notification finishes or fails.
        return validateFingerprintFromRequestContext(tenantId, authRequestContext, tokenId, fingerprint)
                .thenCompose(isValidPair -> {
                    boolean isMonitoring = isValidPair.getSecond();
                    boolean result = isMonitoring || isValidPair.getFirst();
                    if (Boolean.FALSE.equals(isValidPair.getFirst())) {
                        if (fingerprintFailureNotificationService != null) {
                            log.debug("Sending failure notification to token service for failed fingerprint, monitoring={}", isMonitoring);
                            return fingerprintFailureNotificationService.notify(tenantId, new FingerprintFailureNotification()
                                            .withTokenId(tokenId)
                                            .withToken(token)
                                            .withUserAgent(authRequestContext.getUserAgent())
                                            .withIpAddress(authRequestContext.getIpAddress())
                                            .withOrgNetworkId(parseNetworkIdFromFingerprint(fingerprint).orElse(null))
                                            .withMonitoringMode(isMonitoring))
                                    // Failing to notify the token service should not block the required calls.
                                    .exceptionally(ex -> {
                                        // A failed notification is logged and replaced by null, so
                                        // the thenApply that follows still returns the validation
                                        // result.
                                        log.warn("Failed to send notification to token service for fingerprint validation failures. TenantId:{}, TokenId:{}",
                                                tenantId, tokenId, ExceptionUtils.cleanse(ex));
                                        return null;
                                    })
                                    .thenApply(none -> result);
                        } else {
                            log.debug("Skipped sending notification to token service for failed fingerprint, monitoring={}", isMonitoring);
                        }
                    }
                    return CompletableFuture.completedFuture(result);
                });
    }

    private CompletableFuture<Pair<Boolean, Boolean>> validateFingerprintFromRequestContext(String tenantId,
                                                                                            AuthRequestContext authRequestContext,
                                                                                            String tokenId,
                                                                                            String fingerprint) {
        // Guava splits on the literal dot; for example 1.a.r:<uuid>.<hash> gives four parts: the
        // version, evaluator a, evaluator r with the uuid as metadata, and the hash.
        List<String> fingerprintParts = Splitter.on(FINGERPRINT_SEPARATOR).splitToList(fingerprint);

        // fingerprint should have the version and pre hash value at least.
        if (fingerprintParts.size() < 2) {
            log.warn("Invalid fingerprint specified. Invalid format of fingerprint. TenantId: [{}], TokenId: [{}]",
                    tenantId, tokenId);
            return CompletableFuture.completedFuture(FAILED_NO_MONITORING_PAIR);
        }

        // A version other than 1 is accepted without evaluation and without monitoring.
        if (!VERSION_1.equals(fingerprintParts.get(0))) {
            log.error("Only version '{}' supported, found '{}'. TenantId: [{}], TokenId: [{}]", VERSION_1, fingerprintParts.get(0),
                    tenantId, tokenId);
            return CompletableFuture.completedFuture(ALLOWED_NO_MONITORING_PAIR);
        }

        List<CompletableFuture<FingerprintEvaluationResult>> evaluatorFutures = new ArrayList<>();
        Map<Character, Integer> evaluatorOrder = new HashMap<>();

        // Parts are read from index 1 because part 0 is the version. Each key is recorded at iter
        // - 1, so in the example above a is at 0 and r is at 1. A repeated key keeps the index of
        // its last occurrence.
        for (int iter = 1; iter < fingerprintParts.size(); iter++) {
            String evaluatorPhrase = fingerprintParts.get(iter);
            // The limit of 2 keeps any further colons inside the metadata.
            List<String> evaluatorParts = Splitter.on(EVALUATOR_SEPARATOR).limit(2).splitToList(evaluatorPhrase);

            // Last part should be the pre hash value, validate it later. Disregard if the length is not 1.
            if (iter == fingerprintParts.size() - 1 && evaluatorParts.get(0).length() != 1) {
                // A final part whose first segment is not one character long, such as a
                // 64-character hash, ends the loop; the hash check below reads that last part
                // again.
                break;
            }

            // Any earlier part whose key is not exactly one character makes the whole fingerprint
            // invalid.
            if (evaluatorParts.isEmpty() || evaluatorParts.get(0).length() != 1) {
                log.warn("Invalid fingerprint specified. Invalid evaluator part: {}. TenantId: [{}], TokenId: [{}]",
                        evaluatorPhrase, tenantId, tokenId);
                return CompletableFuture.completedFuture(FAILED_NO_MONITORING_PAIR);
            }

            Character key = evaluatorParts.get(0).charAt(0);
            evaluatorOrder.put(key, iter - 1);
            Optional<String> evaluatorMetadata = evaluatorParts.size() == 2 ? Optional.of(evaluatorParts.get(1))
                    : Optional.empty();

            FingerprintEvaluator evaluator = fingerprintEvaluatorFactory.getEvaluatorByKey(key);
            // An unregistered key accepts the request at once; the evaluators already started are
            // not waited on.
            if (evaluator == null) {
                log.error("Unregistered evaluator key {} found in fingerprint: TenantId: [{}], TokenId: [{}]",
                        key, tenantId, tokenId);
                return CompletableFuture.completedFuture(ALLOWED_NO_MONITORING_PAIR);
            }

            evaluatorFutures.add(evaluator.validate(authRequestContext, evaluatorMetadata));
        }

        // Reached when no evaluator part comes before the hash, for example 1.<hash>, and such a
        // fingerprint is treated as invalid.
        if (evaluatorFutures.isEmpty()) {
            log.warn(
                    "Could not find any evaluators. Considering the fingerprint as invalid. fingerprint: {}. TenantId: [{}], TokenId: [{}]",
                    fingerprint,
                    tenantId,
                    tokenId);
            return CompletableFuture.completedFuture(FAILED_NO_MONITORING_PAIR);
        }

        return CompletableFutures.allOf(evaluatorFutures).thenApply(results -> {
            // Monitoring is on when any single evaluator reports it, and it applies to both
            // failure paths below.
            boolean isMonitoring = results.stream().anyMatch(FingerprintEvaluationResult::isMonitoring);
            // Fail if any of the evaluation results are unsuccessful.
            if (!results.stream().allMatch(FingerprintEvaluationResult::isValid)) {
                log.warn("Fingerprint validation failed with evaluation failures. Token {}. TenantId: [{}], TokenId: [{}]",
                        isMonitoring ? MSG_MONITORING : MSG_DENIED,
                        tenantId,
                        tokenId);
                return new Pair<>(FAILED, isMonitoring);
            }

            // Validate the pre hash value
            String preHashValue = sortResultsAndComputePreHashValue(evaluatorOrder, results);
            // The hash is checked only when some evaluator produced non-blank output; if every
            // output is blank, passing evaluators alone accept the fingerprint. Otherwise
            // sha256Hex of the joined outputs must equal the last part exactly, in the lowercase
            // hex that DigestUtils produces.
            if (StringUtils.isNotBlank(preHashValue)
                    && !DigestUtils.sha256Hex(preHashValue).equals(fingerprintParts.get(fingerprintParts.size() - 1))) {
                log.warn("Fingerprint validation failed due to mismatched hash. Token {}. TenantId: [{}], TokenId: [{}]",
                        isMonitoring ? MSG_MONITORING : MSG_DENIED,
                        tenantId,
                        tokenId);
                return new Pair<>(FAILED, isMonitoring);
            }
            // We are here mean the validation was successful.
            return new Pair<>(ALLOWED, isMonitoring);
        });
    }

    /**
     * Used only for the failure notification. It takes the first part that starts with r: and
     * parses the text after the colon as a UUID. A missing part or a value that does not parse
     * gives an empty result, because mapping to null yields an empty Optional.
     */
    private Optional<UUID> parseNetworkIdFromFingerprint(String fingerprint) {
        // Parse fingerprint parts and find network range evaluator parts
        return Splitter.on(FINGERPRINT_SEPARATOR)
                .splitToList(fingerprint)
                .stream()
                .filter(part -> part.startsWith(NETWORK_RANGE.getKey() + EVALUATOR_SEPARATOR))
                .findFirst()
                .map(part -> Splitter.on(EVALUATOR_SEPARATOR).limit(2).splitToList(part).get(1))
                .map(val -> {
                    try {
                        return UUID.fromString(val);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                });
    }

    /**
     * Sorts the results in place by where each evaluator key appeared in the fingerprint, then
     * concatenates their non-blank outputs. With order a=0 and u=1, where u outputs X and a
     * outputs Y, the value is YX. Every result's key must be present in the order map for the
     * comparator to work.
     */
    @VisibleForTesting
    protected String sortResultsAndComputePreHashValue(Map<Character, Integer> evaluatorOrder,
                                                       List<FingerprintEvaluationResult> results) {
        results.sort(Comparator.comparing(key -> evaluatorOrder.get(key.getEvaluatorKey())));
        return results.stream().map(FingerprintEvaluationResult::getOutput)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining());
    }
}
