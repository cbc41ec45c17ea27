/*
 * Carries one authentication event as a JWT claim object. Jackson writes it with the short keys
 * mtd, iat, typ and idm, leaves out null fields and ignores unknown keys when reading. The public
 * constructor derives every field from an AuthType and a time read as UTC. The private no-arg
 * constructor lets Jackson fill the fields from a parsed claim, in which idm may be missing.
 */
package com.vmware.vidm.federation.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Auth Context for JWT claim.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthContextInClaim {

    private String samlAuthnContext;
    /**
     * Stays 0 when a parsed claim has no iat value.
     */
    private long authTimeInSeconds = 0;
    private UUID authTypeUuid;
    /**
     * Boxed so that a parsed claim without idm leaves it null, which isIdmAuthType then resolves
     * from the UUID.
     */
    private Boolean idmAuthType;

    // For Jackson
    private AuthContextInClaim() {
    }

    public AuthContextInClaim(String samlAuthNContext, LocalDateTime authTime, AuthType authType) {
        this.samlAuthnContext = samlAuthNContext;
        // The local time is read as UTC; for example 1970-01-01T00:01 becomes 60.
        this.authTimeInSeconds = authTime.toEpochSecond(ZoneOffset.UTC);
        this.authTypeUuid = authType.getAuthTypeId();
        this.idmAuthType = AuthTypeOwner.INTERNAL.equals(authType.getOwner());
    }

    @JsonProperty("mtd")
    public String getSamlAuthnContext() {
        return samlAuthnContext;
    }

    @JsonProperty("iat")
    public long getAuthTimeInSeconds() {
        return authTimeInSeconds;
    }

    @JsonProperty("typ")
    public UUID getAuthTypeUuid() {
        return authTypeUuid;
    }

    // When idmAuthType is absent, fall back to the auth type UUID prefix
    @JsonProperty("idm")
    public boolean isIdmAuthType() {
        // orElse evaluates its argument eagerly, so authTypeUuid must be non-null whenever this
        // runs, even when idmAuthType is set. The fallback is true only if the UUID text starts
        // with the fixed prefix shown.
        return Optional.ofNullable(idmAuthType)
                .orElse(authTypeUuid.toString().startsWith("00000000-0000-0000-0000-000000000"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AuthContextInClaim that = (AuthContextInClaim) o;
        // Compares the raw idmAuthType field, so a parsed claim without idm is not equal to a
        // constructed one with the same derived value.
        return authTimeInSeconds == that.authTimeInSeconds &&
                Objects.equals(samlAuthnContext, that.samlAuthnContext) &&
                Objects.equals(authTypeUuid, that.authTypeUuid) &&
                Objects.equals(idmAuthType, that.idmAuthType);
    }

    @Override
    public int hashCode() {
        // Equal objects still get equal hashes, since equals checks every field hashed here.
        return Objects.hash(samlAuthnContext, authTimeInSeconds, authTypeUuid);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("samlAuthnContext=").append(samlAuthnContext);
        sb.append(", authTimeInSeconds=").append(authTimeInSeconds);
        sb.append(", authTypeUuid=").append(authTypeUuid);
        sb.append(", idmAuthType=").append(idmAuthType);
        sb.append('}');
        return sb.toString();
    }
}
