/*
 * Registers LocalPublicKeyService as the AuthTokenPublicKeyService only when
 * token.public.key.source is "local" and no other bean of that type exists.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.auth.token.AuthTokenPublicKeyService;
import com.vmware.vidm.crypto.services.AsymmetricCryptoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LocalPublicKeyServiceAutoConfiguration {
    private final Logger logger = LoggerFactory.getLogger(LocalPublicKeyServiceAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean(AuthTokenPublicKeyService.class)
    @ConditionalOnProperty(name = "token.public.key.source", havingValue = "local")
    public AuthTokenPublicKeyService getAuthTokenPublicKeyService(@Autowired AsymmetricCryptoService asymmetricCryptoService) {
        // Logs which key source is active, since the selection depends on configuration.
        logger.info("Use local AuthTokenPublicKeyService ...");
        return new LocalPublicKeyService(asymmetricCryptoService);
    }
}
