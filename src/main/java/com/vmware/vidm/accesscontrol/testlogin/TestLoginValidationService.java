/*
 * Records the steps of a test login run against the stored test login token. Callers pass either a
 * login context, whose request parameters carry the token under "tempLoginToken", or an int key
 * that putKeyMapping earlier linked to that token. The token is loaded and checked for expiry,
 * then a step with a message key, status and debug details is saved for it. For the methods that
 * start from a context or key, a missing, expired or failing token turns the step into a logged
 * skip rather than a failure. The class also lists a token's saved steps and checks a token and
 * client ID pair against the test login client.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.vmware.vidm.accesscontrol.TestLoginTokenDataService;
import com.vmware.vidm.accesscontrol.TestLoginValidationStepDataService;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenExpiredException;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenNotFoundException;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.login.context.LoginContext;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class TestLoginValidationService {
    private static final Logger log = LoggerFactory.getLogger(TestLoginValidationService.class);

    public static final String TEMP_LOGIN_TOKEN = "tempLoginToken"; // $NON-NLS-1$
    public static final String UNKNOWN = "UNKNOWN"; // $NON-NLS-1$
    public static final String MSG_REASON_CODE = "reason_code"; // $NON-NLS-1$
    public static final String MSG_WARNING = "warning"; // $NON-NLS-1$
    public static final String MSG_AUTH_WARNING_DETAILS = "test.login.steps.test-login.authorization-warning.details"; // $NON-NLS-1$

    private final ContextPassingExecutor executor;
    private final TestLoginTokenDataService testLoginTokenDataService;
    private final TestLoginTokenConfigurationProperties properties;
    private final TestLoginValidationStepDataService testLoginValidationStepDataService;

    /**
     * Maps an int key to the temp login token of a login context. Values must be unique: putting a
     * token that is already mapped under another key moves it to the new key. Access is guarded
     * by synchronizing on the map.
     */
    private final HashBiMap<Integer, String> stepsKeyMapping = HashBiMap.create();
    /**
     * The static block replaces this EnumMap with an immutable map; step types not listed there
     * get the key "UNKNOWN" from getMessageKey.
     */
    private static Map<TestLoginValidationStepType, String> stepLocaleMessageMappings = new EnumMap<>(TestLoginValidationStepType.class);
    static {
        initializeStepsLocaleMappings();
    }

    @Autowired
    public TestLoginValidationService(
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
            final TestLoginTokenDataService testLoginTokenDataService,
            final TestLoginTokenConfigurationProperties properties,
            final TestLoginValidationStepDataService testLoginValidationStepDataService
    ) {
        this.executor = executor;
        this.testLoginTokenDataService = testLoginTokenDataService;
        this.properties = properties;
        this.testLoginValidationStepDataService = testLoginValidationStepDataService;
    }

    private static void initializeStepsLocaleMappings() {
        // Map.ofEntries throws at class load if a step type appears twice, and the map it returns
        // cannot be changed later.
        stepLocaleMessageMappings = Map.ofEntries(
                Map.entry(TestLoginValidationStepType.TEST_LOGIN_VALIDATION_RESULT,     "test.login.steps.test-login.validation-result"),
                Map.entry(TestLoginValidationStepType.TEST_LOGIN_TOKEN_VALIDATION,      "test.login.steps.test-login.token-validation"),
                Map.entry(TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING, "test.login.steps.test-login.authorization-warning"),
                Map.entry(TestLoginValidationStepType.OIDC_DISCOVERY,                   "test.login.steps.oidc.discovery"),
                Map.entry(TestLoginValidationStepType.OIDC_AUTHORIZATION_REQUEST,       "test.login.steps.oidc.authorization-request"),
                Map.entry(TestLoginValidationStepType.OIDC_REDIRECT_CALLBACK,           "test.login.steps.oidc.redirect-callback"),
                Map.entry(TestLoginValidationStepType.OIDC_ID_TOKEN_EXCHANGE,           "test.login.steps.oidc.token-exchange"),
                Map.entry(TestLoginValidationStepType.OIDC_ID_TOKEN_VALIDATION,         "test.login.steps.oidc.id-token-validation"),
                Map.entry(TestLoginValidationStepType.SAML_METADATA_LOAD,               "test.login.steps.saml.metadata-load"),
                Map.entry(TestLoginValidationStepType.SAML_AUTHN_REQUEST,               "test.login.steps.saml.authn-request"),
                Map.entry(TestLoginValidationStepType.SAML_RESPONSE_PARSING,            "test.login.steps.saml.response-parsing"),
                Map.entry(TestLoginValidationStepType.SAML_ATTRIBUTE_MAPPING,           "test.login.steps.saml.attribute-mapping")
        );
    }

    public CompletableFuture<Void> addStepByLoginContext(
            final LoginContext loginContext,
            final TestLoginValidationStepType type,
            final TestLoginValidationStepStatus status,
            final Supplier<Map<String, String>> dataSupplier) {

        // The data supplier is called only after the token passes the lookup and expiry check, so
        // no debug data is built for a skipped step. thenAccept drops the save future from
        // createStepByToken, so the returned future does not wait for the save. A lookup, expiry
        // or supplier failure goes to skipStep, which leaves the returned future completed
        // normally.
        final String tokenFromContext = getTempLoginTokenFromContext(loginContext);
        String messageKey = getMessageKey(type);
        return validateAndGetTestLoginToken(tokenFromContext).thenAccept(testLoginToken ->
                createStepByToken(testLoginToken, type, status, messageKey, dataSupplier.get())
        ).exceptionally(ex -> skipStep(tokenFromContext, ex));
    }

    public static String getMessageKey(TestLoginValidationStepType type) {
        return stepLocaleMessageMappings.getOrDefault(type, UNKNOWN);
    }

    public CompletableFuture<Void> addStepByLoginContext(
            final LoginContext loginContext,
            final TestLoginValidationStepType type,
            final TestLoginValidationStepStatus status,
            final Map<String, String> data) {
        // Wraps a ready map in a supplier; unlike the supplier overload, this map is built before
        // the token check.
        return addStepByLoginContext(loginContext, type, status, () -> data);
    }

    public CompletableFuture<Void> addStepByKeyMapping(
            final Integer keyMapping,
            final TestLoginValidationStepType type,
            final TestLoginValidationStepStatus status,
            final Supplier<Map<String, String>> dataSupplier) {

        final String tokenFromMapping;
        // Reads under the map's lock because putKeyMapping and clearKeyMapping change the map from
        // other callers; an unmapped key gives a null token, which is passed on to the lookup.
        synchronized (stepsKeyMapping) {
            tokenFromMapping = stepsKeyMapping.get(keyMapping);
        }
        String messageKey = getMessageKey(type);
        return validateAndGetTestLoginToken(tokenFromMapping).thenAccept(testLoginToken ->
                createStepByToken(testLoginToken, type, status, messageKey, dataSupplier.get())
        ).exceptionally(ex -> skipStep(tokenFromMapping, ex));
    }

    @NotNull
    public CompletableFuture<TestLoginToken> validateAndGetTestLoginToken(String token) {
        // For example, a token whose expiration is 09:00 UTC fails with
        // TestLoginTokenExpiredException when it is checked at 09:01 UTC, and a token with no
        // expiration date never fails here. A missing token has already failed with
        // TestLoginTokenNotFoundException in getTestLoginToken.
        return getTestLoginToken(token)
                .thenCompose(testLoginToken -> {
                    if (testLoginToken.getExpirationDate() != null && testLoginToken.getExpirationDate().isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
                        return CompletableFuture.failedFuture(TestLoginTokenExpiredException.withToken(testLoginToken));
                    }
                    return CompletableFuture.completedFuture(testLoginToken);
                });
    }

    @NotNull
    public CompletableFuture<TestLoginToken> getTestLoginToken(String token) {
        // Turns an empty lookup result into a failed future, so callers see a missing token only
        // as an exception.
        return testLoginTokenDataService.getTestLoginTokenByToken(token)
                .thenCompose(testLoginToken -> {
                    if (testLoginToken.isPresent()) {
                        return CompletableFuture.completedFuture(testLoginToken.get());
                    } else {
                        return CompletableFuture.failedFuture(TestLoginTokenNotFoundException.withToken(token));
                    }
                });
    }

    public CompletableFuture<List<TestLoginValidationStep>> getTestLoginValidationStepsByTokenId(final Integer testLoginTokenId) {
        // The token is loaded by its id first, so a missing id fails with
        // TestLoginTokenNotFoundException, wrapped in a CompletionException, before any step query
        // runs; the steps are then fetched by the loaded token's id.
        return testLoginTokenDataService.getTestLoginTokenByTokenId(testLoginTokenId)
                .thenApplyAsync(optional -> optional.orElseThrow(() -> TestLoginTokenNotFoundException.withTokenId(testLoginTokenId)),
                        executor)
                .thenApplyAsync(TestLoginToken::getId, executor)
                .thenComposeAsync(testLoginValidationStepDataService::getTestLoginValidationStepsByTestLoginTokenId, executor);
    }

    public void putKeyMapping(LoginContext loginContext, int hashMapping) {
        // The token is read from the context before the lock is taken; any earlier token under
        // hashMapping is overwritten.
        final String tokenKey = getTempLoginTokenFromContext(loginContext);
        synchronized (stepsKeyMapping) {
            stepsKeyMapping.forcePut(hashMapping, tokenKey);
        }
    }

    public void clearKeyMapping(int hashMapping) {
        // Removing an absent key does nothing; entries stay in the map until they are removed
        // here.
        synchronized (stepsKeyMapping) {
            stepsKeyMapping.remove(hashMapping);
        }
    }

    public boolean isTokenInvalid(String token) {
        // Blocks the calling thread with join until the lookup ends. A missing token or a failed
        // lookup shows up as a CompletionException and counts as invalid; otherwise the result
        // comes from the token's own isExpired.
        try {
            TestLoginToken testLoginToken = getTestLoginToken(token).join();
            return testLoginToken.isExpired();
        } catch (CompletionException ex) {
            return true;
        }
    }

    public boolean isTokenAndClientValid(String token, String clientId) {
        // The token check runs first and short-circuits. The client ID must exactly equal the
        // configured PKCE client ID, so a null clientId gives false.
        return !isTokenInvalid(token) && getTestLoginClientId().equals(clientId);
    }

    private CompletableFuture<Void> createStepByToken(
            final TestLoginToken testLoginToken,
            final TestLoginValidationStepType type,
            final TestLoginValidationStepStatus status,
            final String message,
            final Map<String, String> data) {

        // Builds a new step from the data service's factory, links it by token id and saves it. A
        // failed save is logged here with the token value and remains in the returned future.
        final LocalDateTime now = LocalDateTime.now();
        final TestLoginValidationStep stepToAdd = testLoginValidationStepDataService.aTestLoginValidationStep();
        stepToAdd.setTestLoginTokenId(testLoginToken.getId());
        stepToAdd.setStep(type);
        stepToAdd.setStatus(status);
        stepToAdd.setMessage(message);
        stepToAdd.setDebugDetails(data);
        stepToAdd.setCreatedDate(now);
        stepToAdd.setModifiedDate(now);

        return testLoginValidationStepDataService.saveTestLoginValidationStep(stepToAdd)
                .thenAccept(saved -> log.info("Saved TestLoginValidationStep with id {}.", saved.getId()))
                .whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        log.error("Failed to save TestLoginValidationStep (token: {}).", testLoginToken.getToken(), ex);
                    }
                });
    }

    private String getTempLoginTokenFromContext(LoginContext loginContext) {
        return loginContext.getRequestParameters().get(TEMP_LOGIN_TOKEN);
    }

    public CompletableFuture<Void> addExpiredTokenStep(TestLoginTokenExpiredException error) {
        // The token comes from the exception, so no lookup or expiry check runs; a FAILURE step
        // with the token value in its details is saved. A save failure is logged as a warning and
        // absorbed.
        TestLoginToken token = error.getToken();
        final String message = getMessageKey(TestLoginValidationStepType.TEST_LOGIN_TOKEN_VALIDATION);
        return createStepByToken(token, TestLoginValidationStepType.TEST_LOGIN_TOKEN_VALIDATION, TestLoginValidationStepStatus.FAILURE,
                message , Map.of(TEMP_LOGIN_TOKEN, token.getToken()))
                .exceptionally(ex -> {
                    log.warn("Failed to persist expired login token step for token {}: {}", token.getToken(), ex.getMessage());
                    return null;
                });
    }

    public CompletableFuture<Void> addFinalStep(final TestLoginToken token, boolean isSuccess) {
        // Saves the run's outcome as SUCCESS or FAILURE with an empty mutable details map. It
        // takes the token directly with no expiry check, and a save failure is only logged.
        final String message = getMessageKey(TestLoginValidationStepType.TEST_LOGIN_VALIDATION_RESULT);
        return createStepByToken(token, TestLoginValidationStepType.TEST_LOGIN_VALIDATION_RESULT,
                isSuccess ? TestLoginValidationStepStatus.SUCCESS : TestLoginValidationStepStatus.FAILURE,
                message, Maps.newHashMap())
                .exceptionally(ex -> {
                    log.warn("Failed to persist test login validation result step for token {}: {}", token.getToken(), ex.getMessage());
                    return null;
                });
    }

    public CompletableFuture<Void> addAuthorizationWarningStep(final LoginContext loginContext, final String reasonCode) {
        final String tokenFromContext = getTempLoginTokenFromContext(loginContext);
        final String message = getMessageKey(TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING);

        // The step is stored with status SUCCESS, carrying the warning message key and the reason
        // code in its details. Map.of rejects a null reasonCode with NullPointerException, and the
        // exceptionally handler turns that into a logged skip.
        return validateAndGetTestLoginToken(tokenFromContext).thenAccept(testLoginToken ->
                createStepByToken(
                        testLoginToken, TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING, TestLoginValidationStepStatus.SUCCESS,
                        message, new HashMap<>(Map.of(MSG_WARNING, MSG_AUTH_WARNING_DETAILS, MSG_REASON_CODE, reasonCode)))
        ).exceptionally(ex -> skipStep(tokenFromContext, ex));
    }

    private static Void skipStep(String token, Throwable ex) {
        // Returns null so the caller's step future completes normally, and a test login run does
        // not fail because one of its steps could not be recorded.
        log.warn("Skipping test login validation step. Token invalid or expired: {}, error: {}", token, ex.getMessage());
        return null;
    }

    public String getTestLoginClientId() {
        return properties.getPkceClientId();
    }
}
