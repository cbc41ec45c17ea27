/*
 * JSON pair of an authentication method (key mtd) and its issued-at value (key iat); the no-arg
 * constructor and the setters let Jackson fill it.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthMethodInfo {

    @JsonProperty("mtd")
    private String authMethod;

    /**
     * Primitive long, so it is never null and NON_NULL never drops it; a missing iat reads as 0.
     */
    @JsonProperty("iat")
    private long issuedAt = 0L;

    public AuthMethodInfo() {
    }

    public AuthMethodInfo(String authMethod, long issuedAt) {
        this.authMethod = authMethod;
        this.issuedAt = issuedAt;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String mtd) {
        this.authMethod = mtd;
    }

    public long getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(long iat) {
        this.issuedAt = iat;
    }
}
