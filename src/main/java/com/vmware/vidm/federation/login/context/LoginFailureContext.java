package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;

import java.util.List;
import java.util.UUID;

/**
 * Represents interim login context which would be passed back to the origin after a failed upstream resolution,
 * so that origin can optionally do a fallback local validation or can show specific error to user.
 */
public class LoginFailureContext extends CachedObject {

    /**
     * Leaves every field null; only reflective creation can reach it.
     */
    private LoginFailureContext() {
    }

    public LoginFailureContext(UUID id,
                               List<FailedAuthContext> failedAuthContexts,
                               String customErrorMessage,
                               String denyReasonCode,
                               UUID loginContextId) {
        this.id = id;
        this.failedAuthContexts = failedAuthContexts;
        this.customErrorMessage = customErrorMessage;
        this.denyReasonCode = denyReasonCode;
        this.loginContextId = loginContextId;
    }

    private UUID id;
    private List<FailedAuthContext> failedAuthContexts;
    private String customErrorMessage;
    private String denyReasonCode;
    private UUID loginContextId;

    public UUID getId() {
        return id;
    }

    /**
     * The short JSON names ctx, msg, code and lgnCtx are the cached layout; renaming one changes
     * what cached entries read back as. getId has no override and is written as id.
     */
    @JsonProperty("ctx")
    public List<FailedAuthContext> getFailedAuthContexts() {
        return failedAuthContexts;
    }

    @JsonProperty("msg")
    public String getCustomErrorMessage() {
        return customErrorMessage;
    }

    @JsonProperty("code")
    public String getDenyReasonCode() {
        return denyReasonCode;
    }

    @JsonProperty("lgnCtx")
    public UUID getLoginContextId() {
        return loginContextId;
    }
}
