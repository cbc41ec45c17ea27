/*
 * Mutable base for responses that carry a map of claims together with a status and a failure
 * message. Subclasses in this package create it through the package-private constructors, and
 * callers then fill or read it through the getters and setters. Equality and hashing are left to
 * the parent media type.
 */
package com.vmware.vidm.federation.internal;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractInternalClaimsResponse extends AbstractMediaType {
    /**
     * Starts as an empty HashMap, so getClaims returns a non-null map unless setClaims is later
     * given null.
     */
    private Map<String, Object> claims = new HashMap<>();
    private Status status;
    private String failureMessage;

    /**
     * Package-private, so only types in this package can extend it; status stays null until
     * setStatus is called.
     */
    AbstractInternalClaimsResponse(){}

    AbstractInternalClaimsResponse(Status status) {
        this.status = status;
    }

    @Schema(description = "claims returned from the OIDC Identity provider.", requiredMode = Schema.RequiredMode.REQUIRED)
    public Map<String, Object> getClaims() {
        return claims;
    }

    @Schema(description = "status indicating if the request was success or failure", requiredMode = Schema.RequiredMode.REQUIRED)
    public Status getStatus() {
        return status;
    }

    @Schema(description = "detailed failure message", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getFailureMessage() {
        return failureMessage;
    }

    public void setClaims(Map<String, Object> claims) {
        this.claims = claims;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Outcome of the claims request. Jackson writes each constant by its name under the status
     * property.
     */
    public enum Status {
        SUCCESS,
        FAILURE,
        PROCESSING_FAILURE,
        CONFIG_ERROR
    }
}
