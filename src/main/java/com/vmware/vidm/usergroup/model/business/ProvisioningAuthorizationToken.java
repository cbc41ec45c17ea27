/*
 * Holds a provisioning token in two forms, plain text and encrypted, and defines how an incoming
 * token merges into a stored one. fill always takes the incoming plain text but keeps this
 * object's encrypted value when the incoming one is null or empty. isUnchanged treats the token as
 * unchanged whenever no plain text was supplied. The plain-text getter carries JsonIgnore, so
 * Jackson output carries only the encrypted form.
 */
package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningAuthorizationToken extends AbstractProvisioningAuthDetails<ProvisioningAuthorizationToken> {

    private String tokenPlainText;
    private String tokenEncrypted;

    @JsonIgnore
    @Nullable
    public String getTokenPlainText() {
        return tokenPlainText;
    }

    public void setTokenPlainText(String tokenPlainText) {
        this.tokenPlainText = tokenPlainText;
    }

    @Nullable
    public String getTokenEncrypted() {
        return tokenEncrypted;
    }

    public void setTokenEncrypted(String tokenEncrypted) {
        this.tokenEncrypted = tokenEncrypted;
    }

    public ProvisioningAuthorizationToken withTokenPlainText(final String tokenPlainText) {
        this.tokenPlainText = tokenPlainText;
        return this;
    }

    public ProvisioningAuthorizationToken withTokenEncrypted(final String tokenEncrypted) {
        this.tokenEncrypted = tokenEncrypted;
        return this;
    }

    /**
     * The argument is ignored: a null or empty plain text means no new token was given, so the
     * stored one stands, while any non-empty plain text counts as a change even if it matches the
     * stored token.
     */
    @Override
    public boolean isUnchanged(Optional<ProvisioningAuthorizationToken> other) {
        return StringUtils.isEmpty(tokenPlainText);
    }

    /**
     * Mutates and returns this, not the argument, which must be non-null. Example: this holds
     * encrypted E1 and the incoming token has plain text P and an empty encrypted value, so the
     * result has P and E1; if the incoming encrypted value is E2, E2 replaces E1. The plain text
     * is overwritten even with null.
     */
    @Override
    public ProvisioningAuthorizationToken fill(ProvisioningAuthorizationToken authenticationDetails) {
        return withTokenPlainText(authenticationDetails.getTokenPlainText())
                .withTokenEncrypted(StringUtils.isEmpty(authenticationDetails.getTokenEncrypted())
                        ? getTokenEncrypted()
                        : authenticationDetails.getTokenEncrypted());
    }

    /**
     * Both forms must match and the classes must be identical, so a subclass instance never equals
     * this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProvisioningAuthorizationToken that = (ProvisioningAuthorizationToken) o;
        return Objects.equals(tokenEncrypted, that.tokenEncrypted) &&
                Objects.equals(tokenPlainText, that.tokenPlainText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenPlainText, tokenEncrypted);
    }
}
