/*
 * Registers an AuthTokenPublicKeyService only when token.public.key.source is remote_crypto and no
 * other bean of that type exists. For each tenant it fetches the JWT container's certificate
 * through CryptoOperations and turns it into the token key with CertUtils, returning the result in
 * an Optional.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.auth.token.AuthTokenPublicKeyService;
import com.vmware.vidm.common.auth.token.CertUtils;

import java.security.GeneralSecurityException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CryptoOperationPublicKeyServiceAutoConfiguration {
    private final Logger logger = LoggerFactory.getLogger(CryptoOperationPublicKeyServiceAutoConfiguration.class);

    @Autowired
    private CryptoOperations cryptoOperations;

    private final CertUtils certUtils;

    public CryptoOperationPublicKeyServiceAutoConfiguration() {
        certUtils = new CertUtils();
    }

    @Bean
    @ConditionalOnMissingBean(AuthTokenPublicKeyService.class)
    @ConditionalOnProperty(name = "token.public.key.source", havingValue = "remote_crypto")
    public AuthTokenPublicKeyService getAuthTokenPublicKeyService() {
        logger.info("Use remote_token AuthTokenRevocationCheckService ...");
        // Every failure ends as an empty Optional rather than a failed future. A
        // GeneralSecurityException during key extraction returns null, and call or mapping errors
        // are logged in exceptionally and also become null before ofNullable.
        return tenant -> this.cryptoOperations
            .forTenant(tenant)
            .withAuthProvider(null)
            .getCert(KeyContainerType.JWT.name())
            .thenApply(certificateMedia -> {
                String cert = certificateMedia.getCert();
                try {
                    return certUtils.getAuthTokenKey(cert);
                } catch (GeneralSecurityException e) {
                    logger.error("Couldn't get suite token public key for tenant, from Crypto service.", e);
                }
                return null;
            })
            .exceptionally(e -> {
                logger.error("Failed to call Crypto service to get tenant public key for tenant: {}", tenant, e);
                return null;
            })
            .thenApply(Optional::ofNullable);
    }
}
