/*
 * Describes a sync client's credentials for the broker directory. The generate_token flag selects
 * between an access token with its expiry and a client id with a secret. The snake_case JSON names
 * are fixed on the getters. Only tokenTtl is validated, and it must lie within the range constants
 * below.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.hibernate.validator.constraints.Range;

@Schema(name = "BrokerSyncClientConfigurationMedia", description = "Represents a Sync Client Configuration Media")
public class BrokerSyncClientConfigurationMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";

    /**
     * Kept as a Boolean so that "not given" (null) can fall back to the previously saved value, as
     * the schema describes.
     */
    private Boolean generateToken;
    private String clientId;
    private String clientSecret;
    private String accessToken;
    private Long accessTokenExpireIn;
    private Integer tokenTtl;

    /**
     * The token lifetime is in minutes. The maximum, 1051200, equals 730 days (1051200 / 1440),
     * and the documented default of 262800 is 182.5 days.
     */
    private static final int TOKEN_TTL_MIN_VALUE = 1;
    private static final int TOKEN_TTL_MAX_VALUE = 1051200;

    /**
     * No-argument constructor, so Jackson can create the object and then fill it through the
     * setters.
     */
    public BrokerSyncClientConfigurationMedia() {

    }

    @JsonProperty("generate_token")
    @Schema(description = "Flag that identifies if the sync client requires an access token or a id/secret credentials. " +
            "If true, an access token will be generated and the response will include 'access_token' and 'access_token_expiry'. " +
            "If false, the response will include 'client_id' and 'client_secret' for the sync client. " +
            "For an existing sync client, if no value is specified the previously saved value will be used.",
            example = "true",
            defaultValue = "false")
    public Boolean isGenerateToken() {
        return generateToken;
    }

    public void setGenerateToken(Boolean generateToken) {
        this.generateToken = generateToken;
    }

    @JsonProperty("token_ttl")
    @Schema(description = "How long in minutes new access tokens issued to this client should live. " +
            "For an existing sync client, if no value is specified the previously saved value will be used." +
            "The default value is six months (in minutes).",
            example = "1800", defaultValue = "262800", minimum = "1", maximum = "1051200")
    @Range(min = TOKEN_TTL_MIN_VALUE, max = TOKEN_TTL_MAX_VALUE, message = "broker.directory.syncclienttokenttl.size")
    public Integer getTokenTtl() {
        return tokenTtl;
    }

    public void setTokenTtl(Integer tokenTtl) {
        this.tokenTtl = tokenTtl;
    }

    @JsonProperty("client_id")
    @Schema(description = "OAuth 2.0 Client identifier that the client uses to identify itself during the OAuth2 exchanges." +
            "The sync client identifier is auto-generated and returned when generate_token is set to false.",
            example = "UhYRj1PAqbYz15qrzam7G1W8rOm8kkPi",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Marked read-only in the schema. It is only meant to be filled in responses for the id/secret
     * mode.
     */
    @JsonProperty("client_secret")
    @Schema(description = "OAuth 2.0 Client secret. The secret is auto-generated and returned when generate_token is set to false." +
            "For additional security, the secret will not be returned in Get API response.",
            example = "OlfgF3R9G2yJjOtzIrrwuH5AyOlUv0un",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @JsonProperty("access_token")
    @Schema(description = "This token can be used to call Identity Broker APIs. " +
            "The access token is a [JSON web token](\"https://jwt.io/\") (JWT).",
            example = "eyJ0eXAiOiJKV1QiLCJhbGciOiJSUzI1NiJ9xxxxHVcA76zjsGN2w",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Given in seconds, so the example 21599 is one second under 6 hours. A value of 0 means the
     * token has already expired.
     */
    @JsonProperty("access_token_expire_in")
    @Schema(description = "The time (in seconds) this token expires. " +
            "If the return value is positive, the access token is going to expire in that many seconds. " +
            "If the return value is 0, the access token already expired.",
            example = "21599",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Long getAccessTokenExpireIn() {
        return accessTokenExpireIn;
    }

    public void setAccessTokenExpireIn(Long accessTokenExpireIn) {
        this.accessTokenExpireIn = accessTokenExpireIn;
    }
}
