/*
 * Records when a client's primary secret is due to auto-retire, keyed by client id and tenant. The
 * with* defaults set one field and return the same instance for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;
import com.vmware.vidm.audit.annotations.OrganizationId;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;

@Nonnull
public interface OAuth2ClientPrimarySecretAutoRetire extends Versioned {
    String MSG_REQUIRED_CLIENT_ID = "oauth2.required.client.id";

    String MSG_INVALID_CLIENT_ID = "oauth2.invalid.client.id";

    int NAME_CLIENT_ID_MAX_LENGTH = 255;

    @NotBlank(message = MSG_REQUIRED_CLIENT_ID)
    @Size(max = NAME_CLIENT_ID_MAX_LENGTH, message = MSG_INVALID_CLIENT_ID)
    @SingleLineText(message = MSG_INVALID_CLIENT_ID)
    String getClientId();

    void setClientId(String clientId);

    @OrganizationId
    String getTenantId();

    void setTenantId(String tenantId);

    LocalDateTime getPrimarySecretAutoRetiresAt();

    void setPrimarySecretAutoRetiresAt(LocalDateTime primarySecretAutoRetiresAt);

    default OAuth2ClientPrimarySecretAutoRetire withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    default OAuth2ClientPrimarySecretAutoRetire withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    default OAuth2ClientPrimarySecretAutoRetire withPrimarySecretAutoRetiresAt(LocalDateTime primarySecretAutoRetiresAt) {
        setPrimarySecretAutoRetiresAt(primarySecretAutoRetiresAt);
        return this;
    }
}
