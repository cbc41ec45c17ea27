/*
 * Signals that resolution cannot continue until the caller picks one of several authentication
 * types. It carries the tenant and the candidate types needed to offer that choice.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.federation.login.AbstractInfoRequiredException;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import java.util.List;

/**
 * Indicates that the request requires an explicit choice of authentication type.
 */
public class AuthChoiceRequiredException extends AbstractInfoRequiredException {
    private static final String MESSAGE = "Authentication choice required";
    /**
     * Transient, so these fields are skipped if the exception is serialized.
     */
    private final transient List<AuthType> authTypes;
    private final transient String tenantId;

    public AuthChoiceRequiredException(final String tenantId, final List<AuthType> authTypes) {
        // Passes null as the first superclass argument, with a fixed message.
        super(null, MESSAGE);
        this.tenantId = tenantId;
        this.authTypes = authTypes;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<AuthType> getAuthTypes() {
            return authTypes;
    }
}
