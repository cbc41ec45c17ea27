/*
 * A plain bean for one public JSON Web Key that Jackson reads and writes through its getters and
 * setters. Nothing is validated or derived: the fields a key type needs are whatever the caller or
 * the JSON supplies. Because of NON_NULL, fields left unset are dropped from the written JSON, so
 * an RSA key writes no crv, x or y.
 */
package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A public JSON Web Key (RFC 7517): RSA keys carry n and e, EC keys crv, x and y, all
 * base64url-encoded.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoseJWK {

    /**
     * Key type; neither constructor sets it, so it stays out of the JSON until setKty is called or
     * it is read in.
     */
    private String kty;
    private String alg;
    private String use;
    private String kid;
    private String n;
    private String e;
    private String crv;
    private String x;
    private String y;

    /**
     * Used when Jackson reads a key; every field starts null.
     */
    public JoseJWK() {
    }

    /**
     * Sets only the descriptive fields; kty and the key material stay null until set.
     */
    public JoseJWK(String alg, String use, String kid) {
        this.alg = alg;
        this.use = use;
        this.kid = kid;
    }

    public String getKty() {
        return kty;
    }

    public void setKty(String kty) {
        this.kty = kty;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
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
}
