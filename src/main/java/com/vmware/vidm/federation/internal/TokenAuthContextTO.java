/*
 * Holds a SAML authentication context class and an authentication time in epoch seconds, set once
 * by the public constructor and read through getters only.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * POJO class that represents the token authentication context
 */
@Schema(name = "TokenAuthContext", description = "Authentication context of token")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenAuthContextTO
{
    private String samlAuthNContext;
    private long authTime;

    /**
     * Private, leaving fields unset; the only public way in is the two-argument constructor.
     */
    private TokenAuthContextTO()
    {
    }

    /**
     * authTime arrives as a Long and is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public TokenAuthContextTO(String samlAuthNContext, Long authTime)
    {
        this.samlAuthNContext = samlAuthNContext;
        this.authTime = authTime;
    }

    @Schema(description = "SAML AuthN context for auth type used in authentication",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport")
    public String getSamlAuthNContext()
    {
        return samlAuthNContext;
    }

    @Schema(description = "Auth time of this authentication in epoch seconds",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "1571874960")
    public long getAuthTime()
    {
        return authTime;
    }
}
