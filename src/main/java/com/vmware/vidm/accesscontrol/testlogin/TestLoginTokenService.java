/*
 * Creates, lists and deletes test login tokens for a tenant, running most steps on the injected
 * executor. Creating a token first makes sure the tenant has the internal public PKCE OAuth2
 * client. It then builds a random token with an expiration date, stores it through the data
 * service and schedules a CREATE audit. Deletion covers either all of a tenant's tokens or the
 * tokens past expiry plus an offset; each token is removed by its value, and a DELETE audit
 * follows each successful removal. Token length, alphabet, lifetime and client settings all come
 * from the configuration properties.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.TestLoginTokenDataService;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.auth.GrantType;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.db.entity.TestLoginTokenDb;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.TestLoginTokenOAuthClientCreationFailureException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class TestLoginTokenService {

    private static final Logger log = LoggerFactory.getLogger(TestLoginTokenService.class);

    /**
     * One shared SecureRandom supplies every token character; its bounded nextInt picks each
     * character uniformly from the alphabet.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ContextPassingExecutor executor;
    private final TestLoginTokenConfigurationProperties properties;
    private final TestLoginTokenDataService testLoginTokenDataService;
    private final OAuth2ClientService oAuth2ClientService;
    private final AuditService auditService;

    @Autowired
    public TestLoginTokenService(
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
            final TestLoginTokenConfigurationProperties properties,
            final TestLoginTokenDataService testLoginTokenDataService,
            final OAuth2ClientService oAuth2ClientService,
            final AuditService auditService
    ) {
        this.executor = executor;
        this.properties = properties;
        this.testLoginTokenDataService = testLoginTokenDataService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.auditService = auditService;
    }

    /**
     * The steps run in this order: client creation, token build, save, audit. A client failure
     * other than an existing client fails the returned future and skips every later step; on
     * success the future completes with the token as returned by the data service's create call.
     */
    public CompletableFuture<TestLoginToken> createTestLoginToken(
            final String pkceClientRedirectUri,
            final String tenantId
    ) {
        return createPkceClientForTestLoginToken(pkceClientRedirectUri, tenantId)
                .thenApplyAsync(ignored -> buildNewTestLoginTokenForTenant(tenantId),
                        executor)
                .thenComposeAsync(testLoginTokenDataService::createTestLoginToken, executor)
                .thenComposeAsync(
                        createdTestLoginToken -> auditTestLoginToken(
                                createdTestLoginToken,
                                Audit.Type.CREATE
                        ),
                        executor
                );
    }

    /**
     * Creates the internal PKCE OAuth2Client for the test login flow.
     * An already existing client is not treated as an error; any other failure
     * is reported as a client creation failure for the tenant.
     */
    private CompletableFuture<Void> createPkceClientForTestLoginToken(
            final String pkceClientRedirectUri,
            final String tenantId
    ) {
        return CompletableFuture.runAsync(() -> {
                    final OAuth2Client pkceClient = createPkceTestLoginOauth2Client(pkceClientRedirectUri, tenantId);
                    oAuth2ClientService.createOAuth2Client(pkceClient, false);
                }, executor)
                .exceptionally(ex -> {
                    // An exception thrown inside runAsync reaches this handler wrapped in a
                    // CompletionException, so its cause is what gets tested; returning null lets
                    // an existing client count as a normal completion, while rethrowing keeps the
                    // future failed.
                    if (ex.getCause() instanceof OAuth2ClientAlreadyExistsException) {
                        log.debug("PKCE Client {} already exists for tenant {}. Skipping creation.", properties.getPkceClientId(), tenantId);
                    } else {
                        log.error("Error while creating OAuth2Client for tenant {}", tenantId, ex.getCause());
                        throw TestLoginTokenOAuthClientCreationFailureException.withTenantId(tenantId);
                    }
                    return null;
                });
    }

    /**
     * Builds the client from configuration, using the configured client ID for both the ID and the
     * display name, so every call for any tenant builds a client with the same ID and only the
     * UUID differs. The client allows only the authorization code grant, enforces PKCE, is public
     * and skips user consent.
     */
    private OAuth2Client createPkceTestLoginOauth2Client(final String pkceClientRedirectUri, final String tenantId) {
        final OAuth2Client pkceTestLoginClient = new OAuth2ClientDb();
        pkceTestLoginClient.setUuid(UUID.randomUUID());
        pkceTestLoginClient.setTenantId(tenantId);
        pkceTestLoginClient.setClientId(properties.getPkceClientId());
        pkceTestLoginClient.setDisplayName(properties.getPkceClientId());
        pkceTestLoginClient.setAccessTokenTTL(properties.getPkceClientAccessTokenTtl());
        pkceTestLoginClient.setRefreshTokenTTL(properties.getPkceClientRefreshTokenTtl());
        pkceTestLoginClient.setScopes(properties.getPkceClientScopes());
        pkceTestLoginClient.setGrantTypes(GrantType.AUTHORIZATION_CODE.toString());
        pkceTestLoginClient.setRedirectUri(pkceClientRedirectUri);
        pkceTestLoginClient.setIsInheritanceAllowed(true);
        pkceTestLoginClient.setPkceEnforced(true);
        pkceTestLoginClient.setDisplayUserConsent(false);
        pkceTestLoginClient.setPublicClient(true);
        return pkceTestLoginClient;
    }

    public CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByTenantAndToken(
            final String tenantId,
            final String token
    ) {
        return testLoginTokenDataService.getTestLoginTokenByTenantAndToken(tenantId, token);
    }

    public CompletableFuture<List<TestLoginToken>> getAllByTenantId(final String tenantId) {
        return testLoginTokenDataService.getTestLoginTokensByTenantId(tenantId);
    }

    /**
     * Returns early on a null or empty list. Each delete future is started inside forEach but not
     * collected, so the returned future completes once the deletes have been started rather than
     * when they finish; a failed delete does not fail it and gets no audit.
     */
    public CompletableFuture<Void> tryDeleteTestLoginTokensForTenant(String tenantId) {
        return getAllByTenantId(tenantId).thenAcceptAsync(testLoginTokens -> {
            if (testLoginTokens == null || testLoginTokens.isEmpty()) {
                return;
            }

            testLoginTokens.forEach(testLoginToken ->
                    testLoginTokenDataService.deleteTestLoginTokenByToken(testLoginToken.getToken())
                            .thenAccept(ignored -> auditService.auditTestLoginToken(testLoginToken, Audit.Type.DELETE))
            );
        }, executor);
    }

    public CompletableFuture<Void> deleteExpiredTestLoginTokens(final Integer expirationOffsetHours) {
        // Unlike the tenant delete, the per-token futures are joined with allOf, so the result
        // completes only after every delete and its following audit call have returned, and it
        // fails if any of them fails.
        return testLoginTokenDataService.getAllExpiredTokensWithOffset(expirationOffsetHours).thenComposeAsync(testLoginTokens -> {
            if (testLoginTokens != null && !testLoginTokens.isEmpty()) {
                final List<CompletableFuture<Void>> futures = testLoginTokens.stream()
                        .map(token -> testLoginTokenDataService.deleteTestLoginTokenByToken(token.getToken())
                                .thenAccept(v -> auditService.auditTestLoginToken(token, Audit.Type.DELETE))
                        )
                        .toList();

                return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
            } else {
                log.info("No expired test login tokens found. Skipping deletion.");
                return CompletableFuture.completedFuture(null);
            }
        }, executor).exceptionally(ex -> {
            log.error("Failed to delete expired test login tokens", ex);
            final Throwable throwable = ExceptionUtils.cleanse(ex);
            throw new CompletionException(throwable);
        });
    }

    private TestLoginToken buildNewTestLoginTokenForTenant(final String tenantId) {
        // The clock is read twice, so the expiration can land a moment after created plus TTL;
        // both times are UTC, matching the UTC comparison in validateAndGetTestLoginToken. The
        // modified date starts equal to the created date.
        final LocalDateTime createdDate = currentLocalDateTimeInUtc();
        final LocalDateTime expirationDate = currentLocalDateTimeInUtc()
                .plusHours(properties.getExpirationTtlInHours());

        return new TestLoginTokenDb()
                .withToken(generateTokenString())
                .withTenantId(tenantId)
                .withCreatedDate(createdDate)
                .withModifiedDate(createdDate)
                .withExpirationDate(expirationDate);
    }

    private String generateTokenString() {
        return generate(properties.getTokenStringLength());
    }

    private LocalDateTime currentLocalDateTimeInUtc() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    /**
     * Generate a random string from the configured token alphabet.
     */
    private String generate(final int length) {
        // With the default 36-character alphabet and length 16, there are 36^16 possible tokens. A
        // length of 0 gives an empty string, and an empty alphabet makes nextInt(0) throw
        // IllegalArgumentException.
        final StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            final int index = RANDOM.nextInt(properties.getTokenAlphabet().length());
            sb.append(properties.getTokenAlphabet().charAt(index));
        }

        return sb.toString();
    }

    private CompletableFuture<TestLoginToken> auditTestLoginToken(
            final TestLoginToken testLoginToken,
            final Audit.Type auditType
    ) {
        log.debug("Trying to audit TestLoginToken: {}, auditType: {}", testLoginToken, auditType);
        // The outer task hands the audit to the executor as a separate task and returns the token
        // at once, so the future does not wait for the audit and an audit failure does not fail
        // token creation.
        return CompletableFuture.supplyAsync(() -> {
            executor.execute(() -> auditService.auditTestLoginToken(testLoginToken, auditType));
            return testLoginToken;
        }, executor);
    }
}
