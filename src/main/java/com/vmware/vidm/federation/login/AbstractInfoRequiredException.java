package com.vmware.vidm.federation.login;

import java.util.UUID;

/**
 * Generic abstract exception carrying the UUID of the login context that requires more info
 */
public abstract class AbstractInfoRequiredException extends RuntimeException {
    protected UUID loginContextId;

    public AbstractInfoRequiredException(UUID loginContextId, String message) {
        super(message);
        this.loginContextId = loginContextId;
    }

    public UUID getLoginContextId() {
        return loginContextId;
    }

    /**
     * Replaces the context id set at construction and returns this same exception, so it can be
     * rethrown carrying another id.
     */
    public AbstractInfoRequiredException withLoginContextId(UUID loginContextId) {
        this.loginContextId = loginContextId;
        return this;
    }
}
