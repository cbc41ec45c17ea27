/*
 * Holds a stored OAuth2 authorization code with its UUID, tenant, authentication context kept as a
 * String, and expiry time. The with* defaults set one field each and return the same instance for
 * chained construction. The expiry is a LocalDateTime with no zone, so whatever writes it and
 * whatever compares it must use the same time base.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.UUID;

@Nonnull
public interface OAuth2AuthorizationCode extends Versioned {

    UUID getUuid();

    void setUuid(UUID uuid);

    String getTenantId();

    void setTenantId(String tenantId);

    String getAuthorizationCode();

    void setAuthorizationCode(String authorizationCode);

    String getOAuth2AuthenticationContext();

    void setOAuth2AuthenticationContext(String oAuth2AuthenticationContext);

    LocalDateTime getExpiration();

    void setExpiration(LocalDateTime expiration);

    default OAuth2AuthorizationCode withUUID(UUID uuid) {
        setUuid(uuid);
        return this;
    }

    default OAuth2AuthorizationCode withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    default OAuth2AuthorizationCode withAuthorizationCode(String authorizationCode) {
        setAuthorizationCode(authorizationCode);
        return this;
    }

    default OAuth2AuthorizationCode withOAuth2AuthenticationContext(String oAuth2AuthenticationContext) {
        setOAuth2AuthenticationContext(oAuth2AuthenticationContext);
        return this;
    }

    default OAuth2AuthorizationCode withExpiration(LocalDateTime expiration) {
        setExpiration(expiration);
        return this;
    }
}
