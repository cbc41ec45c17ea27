/*
 * Holds the OAuth2 client-credentials settings for a provisioning target: token server URL, client
 * id, the client secret in plain and encrypted form, and extra token request parameters. Callers
 * can compare incoming settings against stored ones with isUnchanged and merge them with fill,
 * which overwrites this instance's fields and returns this, so the receiver is the object that
 * changes. During a merge the encrypted secret survives when the incoming one is empty, while the
 * plain-text secret is always replaced. Every with* method mutates and returns the same instance.
 */
package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningOAuth2ClientCredentials
        extends AbstractProvisioningAuthDetails<ProvisioningOAuth2ClientCredentials> {

    private String                  tokenServerUrl;
    private String                  clientId;
    /**
     * Secret as supplied by the caller; any non-empty value here makes isUnchanged report a
     * change.
     */
    private String                  clientSecretPlainText;
    /**
     * Encrypted form of the secret; fill keeps the current value here when the incoming details
     * carry a null or empty one.
     */
    private String                  clientSecretEncrypted;
    /**
     * May be null; isTokenAdditionalParametersUnchanged treats null the same as an empty map.
     */
    private Map<String, String> tokenRequestAdditionalParameters;

    public String getTokenServerUrl() {
        return tokenServerUrl;
    }

    public void setTokenServerUrl(String tokenServerUrl) {
        this.tokenServerUrl = tokenServerUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * This is a transient value in the sense that it is ignored on serialization.
     * @return the provided plain text secret, or null if none was provided.
     */
    @Nullable
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getClientSecretPlainText() {
        return clientSecretPlainText;
    }

    public void setClientSecretPlainText(String clientSecretPlainText) {
        this.clientSecretPlainText = clientSecretPlainText;
    }

    public Map<String, String> getTokenRequestAdditionalParameters() {
        return tokenRequestAdditionalParameters;
    }

    public void setTokenRequestAdditionalParameters(
            Map<String, String> tokenRequestAdditionalParameters) {
        this.tokenRequestAdditionalParameters = tokenRequestAdditionalParameters;
    }

    @Nullable
    public String getClientSecretEncrypted() {
        return clientSecretEncrypted;
    }

    public void setClientSecretEncrypted(String clientSecretEncrypted) {
        this.clientSecretEncrypted = clientSecretEncrypted;
    }

    @Override
    public boolean isUnchanged(Optional<ProvisioningOAuth2ClientCredentials> existingConfigOpt) {
        // Returns false when there is no existing configuration. Otherwise it returns true only
        // when URL, client id and extra parameters match and no new plain-text secret was
        // supplied; the encrypted secret is not compared. For example, with the same URL and id,
        // params null here and {} stored, and secret "", the result is true; with secret "s" it is
        // false.
        return existingConfigOpt
                .map(existingConfig ->
                        Objects.equals(tokenServerUrl, existingConfig.getTokenServerUrl())
                                && Objects.equals(clientId, existingConfig.getClientId())
                                && isTokenAdditionalParametersUnchanged(existingConfig.getTokenRequestAdditionalParameters())
                                && StringUtils.isEmpty(clientSecretPlainText))
                .orElse(false);
    }

    private boolean isTokenAdditionalParametersUnchanged(Map<String, String> existingTokenParams) {
        if (tokenRequestAdditionalParameters == null && existingTokenParams == null) {
            return true;
        }

        // Null and empty maps count as equal. Null here against {} stored becomes {} equals {},
        // which is true; null against {a=1} becomes {} equals {a=1}, which is false.
        Map<String, String> valToCompare =
            tokenRequestAdditionalParameters == null ? new HashMap<>() : tokenRequestAdditionalParameters;

        existingTokenParams = existingTokenParams == null ? new HashMap<>() : existingTokenParams;

        return existingTokenParams.equals(valToCompare);
    }

    @Override
    public ProvisioningOAuth2ClientCredentials fill(ProvisioningOAuth2ClientCredentials authenticationDetails) {
        // Copies URL, client id, plain-text secret and parameters straight from the argument, even
        // when they are null. Only the encrypted secret falls back to this instance's value, when
        // the argument's is null or empty. The argument must be non-null.
        return withTokenServerUrl(authenticationDetails.getTokenServerUrl())
                .withClientId(authenticationDetails.getClientId())
                .withClientSecretPlainText(authenticationDetails.getClientSecretPlainText())
                .withClientSecretEncrypted(StringUtils.isEmpty(authenticationDetails.getClientSecretEncrypted()) ?
                        getClientSecretEncrypted() : authenticationDetails.getClientSecretEncrypted())
                .withTokenRequestAdditionalParameters(authenticationDetails.getTokenRequestAdditionalParameters() != null ? authenticationDetails.getTokenRequestAdditionalParameters() : null);
    }

    public ProvisioningOAuth2ClientCredentials
            withTokenServerUrl(final String tokenServerUrl) {
        this.tokenServerUrl = tokenServerUrl;
        return this;
    }

    public ProvisioningOAuth2ClientCredentials withClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ProvisioningOAuth2ClientCredentials withTokenRequestAdditionalParameters(final Map<String, String> tokenRequestAdditionalParameters) {
        this.tokenRequestAdditionalParameters = tokenRequestAdditionalParameters;
        return this;
    }

    public ProvisioningOAuth2ClientCredentials withClientSecretPlainText(final String clientSecretPlainText) {
        this.clientSecretPlainText = clientSecretPlainText;
        return this;
    }

    public ProvisioningOAuth2ClientCredentials withClientSecretEncrypted(final String clientSecretEncrypted) {
        this.clientSecretEncrypted = clientSecretEncrypted;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProvisioningOAuth2ClientCredentials that = (ProvisioningOAuth2ClientCredentials) o;
        return Objects.equals(tokenServerUrl, that.tokenServerUrl) && Objects
            .equals(clientId, that.clientId) && Objects.equals(clientSecretPlainText, that.clientSecretPlainText) && Objects
            .equals(clientSecretEncrypted, that.clientSecretEncrypted) && Objects
            .equals(tokenRequestAdditionalParameters, that.tokenRequestAdditionalParameters);
    }

    @Override
    public int hashCode() {
        // The parameter map is left out of the hash; objects that are equal under equals still
        // hash alike because the four hashed fields match.
        return Objects
                .hash(tokenServerUrl, clientId, clientSecretPlainText, clientSecretEncrypted);
    }
}
