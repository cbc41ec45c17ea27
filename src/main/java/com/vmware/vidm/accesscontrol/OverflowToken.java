/*
 * Persistent shape of an overflow token: a jti, the expanded token claims and an expiry, checked
 * by Bean Validation using the message keys below.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Versioned;
import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

/**
 * Object representing the overflow access control tokens.
 */
@NotNull
public interface OverflowToken extends Versioned {
    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    Integer getId();

    void setId(Integer id);

    @NotBlank(message = MSG_REQUIRED_JTI)
    String getJti();

    void setJti(String jti);

    @NotBlank
    String getExpandedToken();

    /**
     * Accepts null, yet a null or blank value fails the getter's NotBlank check when validated.
     */
    void setExpandedToken(@Nullable String expandedToken);

    /**
     * Held as LocalDateTime, while ExpandTokenDataService's create method takes the expiry in
     * epoch seconds.
     */
    @NotNull(message = MSG_REQUIRED_EXPIRES_AT)
    LocalDateTime getExpiresAt();

    void setExpiresAt(LocalDateTime expiresAt);

    final String MSG_REQUIRED_JTI = "overflow.token.required.jti";
    final String MSG_REQUIRED_EXPIRES_AT = "overflow.token.required.expires_at";
}
