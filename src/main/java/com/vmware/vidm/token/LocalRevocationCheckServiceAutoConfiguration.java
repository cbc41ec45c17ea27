/*
 * Registers a revocation check that asks the local token service for a token's state, but only
 * when the property token.revocation.check.source is "local" and no other
 * AuthTokenRevocationCheckService bean exists. The state lookup is asynchronous, and its result is
 * turned into a yes/no answer on the shared business executor.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthTokenRevocationCheckService;
import com.vmware.vidm.token.datastore.model.TokenState;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Load {@link AuthTokenRevocationCheckService} with {@link TokenService}
 */
@Configuration
public class LocalRevocationCheckServiceAutoConfiguration {
    private final Logger log = LoggerFactory.getLogger(LocalRevocationCheckServiceAutoConfiguration.class);

    /**
     * If {@link AuthTokenRevocationCheckService} has been registered by other auto configuration,
     *    will not use {@link TokenService} as {@link AuthTokenRevocationCheckService}
     * @param tokenService
     * @param businessOperationsExecutor
     * @return {@link AuthTokenRevocationCheckService}
     */
    @Bean
    @ConditionalOnMissingBean(AuthTokenRevocationCheckService.class)
    @ConditionalOnProperty(name = "token.revocation.check.source", havingValue = "local")
    public AuthTokenRevocationCheckService getAuthTokenRevocationCheckService(final TokenService tokenService,
            @Qualifier(BusinessAutoConfiguration.BUSINESS_OPERATIONS_EXECUTOR) ContextPassingExecutor
                    businessOperationsExecutor) {
        log.info("Use local AuthTokenRevocationCheckService ...");
        // The lambda implements the service's single method: the token id is passed as a string,
        // and the answer is Optional.of(true) only for REVOKED, so any other state, including
        // null, gives Optional.of(false) and never an empty Optional; a failed lookup future skips
        // the mapping and fails the returned future too.
        return tokenInfo -> tokenService.getTokenState(tokenInfo.getTenantId(), tokenInfo.getTokenId().toString())
                .thenApplyAsync(state -> Optional.of(TokenState.REVOKED == state), businessOperationsExecutor);
    }
}
