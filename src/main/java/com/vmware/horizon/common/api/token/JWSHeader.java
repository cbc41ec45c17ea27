package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The JOSE header of a signed JWT: algorithm, type and key id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JWSHeader {

    public static final String TYPE_JWT = "JWT";

    private JWSAlgorithm alg;
    private String typ;
    private String kid;

    public JWSHeader() {
    }

    public JWSHeader(JWSAlgorithm alg, String kid) {
        this.alg = alg;
        this.typ = TYPE_JWT;
        this.kid = kid;
    }

    /**
     * The JWS algorithm for a JCA signature algorithm name, case-insensitively ("SHA256WITHRSA"
     * gives RS256), or null when there is none.
     */
    public static JWSAlgorithm lookupAlg(String jcaAlgorithm) {
        for (JWSAlgorithm algorithm : JWSAlgorithm.values()) {
            if (algorithm.getJcaAlgorithm().equalsIgnoreCase(jcaAlgorithm)) {
                return algorithm;
            }
        }
        return null;
    }

    public JWSAlgorithm getAlg() {
        return alg;
    }

    public void setAlg(JWSAlgorithm alg) {
        this.alg = alg;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }
}
