/*
 * Seeds the asymmetric keys a root tenant needs, namely a JWT signing key, SAML signing and SAML
 * encryption keys, and a shared system key, all requested through AsymmetricCryptoService. It is
 * active only when crypto.enable.seed.data is true.
 */
package com.vmware.vidm.crypto.services;

import com.vmware.vidm.crypto.asymmetric.AsymmetricAlgorithm;
import com.vmware.vidm.crypto.consts.CryptoConstants;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.enable.seed.data",
        havingValue = "true")
public class SeedDataService {
    private static final Logger logger = LoggerFactory.getLogger(SeedDataService.class);
    private AsymmetricCryptoService asymmetricCryptoService;

    @Autowired
    public SeedDataService(AsymmetricCryptoService asymmetricCryptoService){
        this.asymmetricCryptoService = asymmetricCryptoService;
    }

    /**
     * Starts all four requests at once with no ordering between them; the returned future
     * completes when every one has finished and completes exceptionally if any of them fails.
     */
    public CompletableFuture<Void> generateRootTenantKeys(String rootTenant){
        // Upper-casing makes "acme" and "ACME" map to the same containers, e.g. "ACME:JWT",
        // "ACME:SAML" and "ACME:SAMLENC"; a null tenant throws NullPointerException here.
        final String rootTenantId = rootTenant.toUpperCase();
        logger.info("Generating keys for tenant {}", rootTenantId);
        // "SYSTEM" has no tenant prefix, so every tenant seeded shares one system container; the
        // JWT key is RSA 2048 and the other three are RSA 4096.
        String[] keyContainers = new String[] {rootTenantId + ":JWT", rootTenantId + ":SAML", rootTenantId + ":SAMLENC", "SYSTEM"};

        //Create RSA key pairs for each container if not present

        return CompletableFuture.allOf(
            asymmetricCryptoService.generateKeyIfNotPresent(keyContainers[0],               // JWT key
                                                            AsymmetricAlgorithm.ALG_RSA_2048_SHA256.name(),
                                                            CryptoConstants.NULL_KEY_TYPE
            ),
            asymmetricCryptoService.generateKeyIfNotPresent(keyContainers[1],               // SAML key
                                                            AsymmetricAlgorithm.ALG_RSA_4096_SHA256.name(),
                                                            "primary"
            ),
            asymmetricCryptoService.generateKeyIfNotPresent(keyContainers[2],               // SAML encryption key
                                                            AsymmetricAlgorithm.ALG_RSA_4096_SHA256.name(),
                                                            "primary"
            ),
            asymmetricCryptoService.generateKeyIfNotPresent(keyContainers[3],               // system key
                                                            AsymmetricAlgorithm.ALG_RSA_4096_SHA256.name(),
                                                            CryptoConstants.NULL_KEY_TYPE
            )
      );
    }
}
