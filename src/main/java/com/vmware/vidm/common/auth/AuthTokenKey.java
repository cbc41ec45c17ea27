package com.vmware.vidm.common.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Public key that verifies a tenant's auth tokens, as published by the token server: the key algorithm
 * ("RSA" or "EC"), for RSA the modulus and public exponent, for EC the curve name and the point's affine x and
 * y (all numbers as decimal strings), and the key id. Key ids order keys: the larger, the newer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthTokenKey {

    private String alg;
    private String mod;
    private String exp;
    private String crv;
    private String x;
    private String y;
    private String kid;

    public AuthTokenKey() {
    }

    /**
     * An RSA key.
     */
    public AuthTokenKey(String alg, String mod, String exp, String kid) {
        this.alg = alg;
        this.mod = mod;
        this.exp = exp;
        this.kid = kid;
    }

    /**
     * An EC key.
     */
    public AuthTokenKey(String alg, String crv, String x, String y, String kid) {
        this.alg = alg;
        this.crv = crv;
        this.x = x;
        this.y = y;
        this.kid = kid;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getCrv() {
        return crv;
    }

    public void setCrv(String crv) {
        this.crv = crv;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }
}
