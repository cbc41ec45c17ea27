package com.vmware.horizon.common.api.token;

/**
 * JWS signature algorithms (RFC 7518) with the JCA signature algorithm each one stands for.
 */
public enum JWSAlgorithm {
    RS256("SHA256withRSA"),
    RS384("SHA384withRSA"),
    RS512("SHA512withRSA"),
    ES256("SHA256withECDSA"),
    ES384("SHA384withECDSA"),
    ES512("SHA512withECDSA");

    private final String jcaAlgorithm;

    JWSAlgorithm(String jcaAlgorithm) {
        this.jcaAlgorithm = jcaAlgorithm;
    }

    public String getJcaAlgorithm() {
        return jcaAlgorithm;
    }
}
