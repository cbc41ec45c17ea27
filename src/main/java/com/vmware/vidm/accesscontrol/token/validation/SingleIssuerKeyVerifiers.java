/*
 * Caches one issuer's signature verifiers by key ID. The registry replaces the whole object when
 * it refreshes that issuer's keys rather than changing it in place.
 */
package com.vmware.vidm.accesscontrol.token.validation;

import com.nimbusds.jose.JWSVerifier;

import java.util.Map;

public class SingleIssuerKeyVerifiers {
    private String issuerUrl;
    /**
     * Epoch seconds when the keys were fetched; the registry starts each issuer at 0 with an empty
     * map.
     */
    private long createdTime;

    private Map<String, JWSVerifier> kidToVerifierMap;

    public SingleIssuerKeyVerifiers(String issuerUrl, long createdTime, Map<String, JWSVerifier> kidToVerifierMap) {
        this.issuerUrl = issuerUrl;
        this.createdTime = createdTime;
        this.kidToVerifierMap = kidToVerifierMap;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public Map<String, JWSVerifier> getKidToVerifierMap() {
        return kidToVerifierMap;
    }
}
