/*
 * Signals that login should prompt for a fallback authentication method. It passes the login
 * context id to its parent and keeps the ids of the failed and fallback auth types.
 */
package com.vmware.vidm.federation.login;

import java.util.UUID;

public class FallbackAuthenticationUserPromptException extends AbstractInfoRequiredException {
    private final UUID failedAuthTypeId;
    private final UUID fallbackAuthTypeId;

    public FallbackAuthenticationUserPromptException(final UUID loginContextId, final UUID failedAuthTypeId, final UUID fallbackAuthTypeId) {
        // All three ids are written into the message, so a log line alone identifies the login
        // context and both auth types.
        super(loginContextId, String.format("Fallback auth prompted [LoginContextId: %s, Failed-Auth: %s, Fallback-Auth: %s]",
                loginContextId, failedAuthTypeId, fallbackAuthTypeId));
        this.failedAuthTypeId = failedAuthTypeId;
        this.fallbackAuthTypeId = fallbackAuthTypeId;
    }

    public UUID getFailedAuthTypeId() {
        return failedAuthTypeId;
    }

    public UUID getFallbackAuthTypeId() {
        return fallbackAuthTypeId;
    }
}
