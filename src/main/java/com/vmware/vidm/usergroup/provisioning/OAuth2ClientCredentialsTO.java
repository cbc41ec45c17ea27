/*
 * Carries the OAuth2 client-credentials settings used to get tokens for provisioning calls: the
 * token endpoint URL, client id, secret and optional extra token-request parameters. Every
 * constructor chains to the no-arg one, so the type is always OAUTH2_CLIENT_CREDENTIALS.
 * Validation sits on the getters: the URL and client id are required, the secret may be null, and
 * each map key and value is checked entry by entry.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.common.validations.HttpUrlConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "OAuth2ClientCredentials", description = "OAuth2 client credentials and token URL. Connection will be tested if details are changed")
public class OAuth2ClientCredentialsTO extends AbstractAuthenticationDetailsTO {

    private String tokenServerUrl;
    private String clientId;
    private String clientSecret;
    private Map<String, String> tokenRequestAdditionalParameters;

    public OAuth2ClientCredentialsTO() {
        super(AuthenticationType.OAUTH2_CLIENT_CREDENTIALS);
    }

    /**
     * Fills all four fields after this() has set the authentication type.
     */
    public OAuth2ClientCredentialsTO(String tokenServerUrl, String clientId, String clientSecret,
            Map<String, String> tokenRequestAdditionalParameters) {
        this();
        this.tokenServerUrl = tokenServerUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenRequestAdditionalParameters = tokenRequestAdditionalParameters;
    }

    /**
     * Leaves tokenRequestAdditionalParameters null, which validation accepts.
     */
    public OAuth2ClientCredentialsTO(String tokenServerUrl, String clientId, String clientSecret) {
        this();
        this.tokenServerUrl = tokenServerUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Schema(description = "Full URL for OAuth2 Token endpoint ", requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 512, example = "https://my.mydomain.com/oauth2/token")
    @HttpUrlConstraint(max = 512, message = "provisioning.config.conn.token.serverurl.invalid")
    @NotBlank(message = "provisioning.config.conn.token.serverurl.required")
    public String getTokenServerUrl() {
        return tokenServerUrl;
    }

    public void setTokenServerUrl(String tokenServerUrl) {
        this.tokenServerUrl = tokenServerUrl;
    }

    @Schema(description = "Client Id", requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 128, example = "myOAuthClientId")
    @SafeSingleLineTextConstraint(max = 128, message = "provisioning.config.conn.clientid.invalid")
    @NotBlank(message = "provisioning.config.conn.clientid.required")
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Each key is checked by FriendlyNameConstraint (max 128) and each value by
     * SafeSingleLineTextConstraint (max 256). For example, the entry "scope" -> "user email
     * profile" is checked as one key and one value.
     */
    @Schema(description = "Token Request Additional Parameters", maxLength = 128, example = "[\n" +
            "{\"key\": \"scope\", \"value\": \"user email profile\"},\n" +
            "{\"key\": \"orgid\", \"value\": \"someorg\"}\n" +
            "]")
    public Map<@FriendlyNameConstraint(max = 128, message = "token.additional.parameter.name.invalid") String,
            @SafeSingleLineTextConstraint(max = 256, message = "token.additional.parameter.value.invalid") String>
    getTokenRequestAdditionalParameters() {
        return tokenRequestAdditionalParameters;
    }

    public void setTokenRequestAdditionalParameters(Map<String, String> tokenRequestAdditionalParameters) {
        this.tokenRequestAdditionalParameters = tokenRequestAdditionalParameters;
    }

    @Schema(description = "Client secret. Value is not returned from server. If set to null or blank, existing value is retained.", maxLength = 512, accessMode = Schema.AccessMode.WRITE_ONLY, example = "l2uRUYQnSRyfrcb")
    @SafeSingleLineTextConstraint(max = 512, message = "provisioning.config.conn.client.secret.max.length")
    @Nullable
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

}
