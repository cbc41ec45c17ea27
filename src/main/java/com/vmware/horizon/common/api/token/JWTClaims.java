package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The registered claims that every token carries: subject ("sub"), issued-at ("iat") and
 * expiration ("exp"), the two times in seconds since the epoch.
 */
public class JWTClaims {

    @JsonProperty("sub")
    private String subject;

    @JsonProperty("iat")
    private Long issued;

    @JsonProperty("exp")
    private Long expires;

    @JsonProperty("sub")
    public String getSubject() {
        return subject;
    }

    @JsonProperty("sub")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonProperty("iat")
    public Long getIssued() {
        return issued;
    }

    @JsonProperty("iat")
    public void setIssued(Long issued) {
        this.issued = issued;
    }

    @JsonProperty("exp")
    public Long getExpires() {
        return expires;
    }

    @JsonProperty("exp")
    public void setExpires(Long expires) {
        this.expires = expires;
    }
}
