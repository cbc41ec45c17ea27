/*
 * Mutable holder for the result of an embedded login. EmbeddedAuthenticator.resolve builds it and
 * asSuccessfulAuthResponse copies it into a SuccessAuthContext. The fluent with-methods change
 * this same instance and return it, so chained calls edit one object rather than copies.
 */
package com.vmware.vidm.federation.authenticator.embedded;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Unknown JSON properties are skipped when this is deserialized; note that no no-argument
 * constructor is declared here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedAuthenticationResponse {

    private AuthType authType;
    private UUID idpId;
    private String defaultDomain;
    private String nameIdUserAttributeName;
    private String nameIdUserAttributeValue;
    private LocalDateTime authTime;
    private String samlAuthNContext;

    /**
     * Every field may be passed as null; nothing is checked. The name-id value holds the external
     * id taken from the directory response.
     */
    public EmbeddedAuthenticationResponse(AuthType authType, UUID idpId, String defaultDomain,
                                          String nameIdUserAttributeName, String nameIdUserAttributeValue,
                                          LocalDateTime authTime, String samlAuthNContext) {
        this.authType = authType;
        this.idpId = idpId;
        this.defaultDomain = defaultDomain;
        this.nameIdUserAttributeName = nameIdUserAttributeName;
        this.nameIdUserAttributeValue = nameIdUserAttributeValue;
        this.authTime = authTime;
        this.samlAuthNContext = samlAuthNContext;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public UUID getIdpId() {
        return idpId;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public String getNameIdUserAttributeName() {
        return nameIdUserAttributeName;
    }

    public String getNameIdUserAttributeValue() {
        return nameIdUserAttributeValue;
    }

    public LocalDateTime getAuthTime() {
        return authTime;
    }

    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    /**
     * Like every with-method here, this overwrites the field on this instance and returns it, so
     * callers holding the same reference see the change.
     */
    public EmbeddedAuthenticationResponse withAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public EmbeddedAuthenticationResponse withAuthTime(LocalDateTime authTime) {
        this.authTime = authTime;
        return this;
    }

    public EmbeddedAuthenticationResponse withIdpId(UUID idpId) {
        this.idpId = idpId;
        return this;
    }

    public EmbeddedAuthenticationResponse withDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
        return this;
    }

    public EmbeddedAuthenticationResponse withNameIdUserAttributeName(String nameIdUserAttributeName) {
        this.nameIdUserAttributeName = nameIdUserAttributeName;
        return this;
    }

    public EmbeddedAuthenticationResponse withNameIdUserAttributeValue(String nameIdUserAttributeValue) {
        this.nameIdUserAttributeValue = nameIdUserAttributeValue;
        return this;
    }

    public EmbeddedAuthenticationResponse withSamlAuthNContext(String samlAuthNContext) {
        this.samlAuthNContext = samlAuthNContext;
        return this;
    }
}
