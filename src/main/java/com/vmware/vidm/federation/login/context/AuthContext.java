/*
 * Records how a user authenticated: the auth type, the SAML authentication method, the time, and
 * extra user attributes, serialized by Jackson under short property names. Constructors copy the
 * caller's attributes into an internal map, and the getter hands out a read-only view, so later
 * changes on either side do not leak through.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AuthContext {

    private AuthType authType;
    private String samlAuthNContext; //authentication method as in SAML
    private LocalDateTime authTime;
    /**
     * Starts empty so the no-arg and two-argument constructors still yield a non-null map.
     */
    private Map<String, String> userAttributes = new HashMap<>();

    // empty constructor required for jackson de-serialization
    public AuthContext() {
    }

    public AuthContext(AuthType authType, String samlAuthNContext, LocalDateTime authTime) {
        this(authType, samlAuthNContext, authTime, Collections.emptyMap());
    }

    public AuthContext(AuthType authType, String samlAuthNContext, LocalDateTime authTime, Map<String,String> userAttributes) {
        this.authType = authType;
        this.samlAuthNContext = samlAuthNContext;
        this.authTime = authTime;
        // Copies entries rather than keeping the caller's map; a null map would throw here.
        this.userAttributes.putAll(userAttributes);
    }

    /**
     * Leaves samlAuthNContext null and the attributes empty.
     */
    public AuthContext(AuthType authType, LocalDateTime authTime) {
        this.authType = authType;
        this.authTime = authTime;
    }

    @JsonProperty("typ")
    public AuthType getAuthType() {
        return authType;
    }

    @JsonProperty("mtd")
    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    @JsonProperty("ati")
    public LocalDateTime getAuthTime() {
        return authTime;
    }

    @JsonProperty("attr")
    public Map<String, String> getUserAttributes() {
        return Collections.unmodifiableMap(userAttributes);
    }

    @Override
    public String toString() {
        // User attributes are left out of the string.
        return "authCtx{" +
                "typ=" + authType +
                ", samlAuthNCtx=" + samlAuthNContext +
                ", authTime=" + authTime +
                '}';
    }
}
