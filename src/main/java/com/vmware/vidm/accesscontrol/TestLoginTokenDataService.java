package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A token can be looked up three ways: by tenant plus token value, by token value alone, or by its
 * Integer id.
 */
public interface TestLoginTokenDataService {

    /**
     * Creates a new TestLoginToken model instance, to be filled in before it is passed to
     * createTestLoginToken.
     */
    TestLoginToken aSimpleTestLoginToken();

    /**
     * Create the {@link TestLoginToken}
     * @param token {@link TestLoginToken} to store
     * @return {@link CompletableFuture<TestLoginToken>} containing stored {@link TestLoginToken}
     */
    CompletableFuture<TestLoginToken> createTestLoginToken(final TestLoginToken token);


    /**
     * Get TestLoginToken by tenant and token
     * @param tenant tenant
     * @param token token value
     * @return {@link CompletableFuture<TestLoginToken>} , which will return Optional<TestLoginToken>
     */

    CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByTenantAndToken(final String tenant,
                                                                                  final String token);

    /**
     * Get TestLoginToken by token
     * @param token token value
     * @return {@link CompletableFuture<TestLoginToken>} , which will return Optional<TestLoginToken>
     */

    CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByToken(final String token);

    /**
     * Get TestLoginToken by id
     * @param tokenId
     * @return {@link CompletableFuture<TestLoginToken>} , which will return Optional<TestLoginToken>
     */
    CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByTokenId(final Integer tokenId);


    /**
     * Get all TestLoginTokens by Tenant ID
     * @param tenant tenant
     * @return {@link CompletableFuture<List<TestLoginToken>>} containing all found in given tenant{@link TestLoginToken}
     */
    CompletableFuture<List<TestLoginToken>> getTestLoginTokensByTenantId(final String tenant);

    /**
     * Deletion takes the token value alone, with no tenant, unlike
     * getTestLoginTokenByTenantAndToken.
     */
    CompletableFuture<Void> deleteTestLoginTokenByToken(final String token);

    /**
     * The offset is a boxed Integer, so the signature accepts null.
     */
    CompletableFuture<List<TestLoginToken>> getAllExpiredTokensWithOffset(final Integer offset);

}
