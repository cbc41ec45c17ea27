/*
 * Jackson binds a key set's "keys" array into this class and skips any other top-level members.
 */
package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A JSON Web Key Set: {"keys": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JWKS {

    /**
     * Stays null when the JSON has no "keys" member.
     */
    private List<JoseJWK> keys;

    public JWKS() {
    }

    public JWKS(List<JoseJWK> keys) {
        this.keys = keys;
    }

    public List<JoseJWK> getKeys() {
        return keys;
    }

    public void setKeys(List<JoseJWK> keys) {
        this.keys = keys;
    }
}
