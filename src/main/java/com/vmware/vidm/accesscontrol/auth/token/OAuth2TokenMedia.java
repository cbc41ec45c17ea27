/*
 * Holds one OAuth 2.0 token response and maps it to and from JSON, using snake_case keys and
 * leaving out null fields. Expiry is kept as an absolute Date. Setting expires_in turns the
 * relative seconds into a Date counted from the moment of the call. Reading expires_in works the
 * remaining seconds out again from that Date, so a token with a known expiry reports the time left
 * when it is written. The refresh token's expiry is tracked the same way but is not serialized.
 * equals and hashCode rest only on toString, that is on the access, ID and refresh token strings.
 */
package com.vmware.vidm.accesscontrol.auth.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The representation of a OAuth 2.0 token. This contains the instance details
 * like access token, expiration date etc.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "OAuth2Token", description = "The OAuth 2.0 token object")
public class OAuth2TokenMedia {

    /**
     * Joins the three token strings in toString, giving for example "abc||null||xyz" when there is
     * no ID token.
     */
    @JsonIgnore
    public static final String TOKEN_SEPARATOR = "||";

    private String accessToken;

    private String tokenType;

    /**
     * Absolute expiry instant, and the source for expires_in whenever it is non-null.
     */
    private Date expiration;

    /**
     * The last stored or computed seconds-to-expiry; getExpiresIn overwrites it on each call while
     * expiration is set.
     */
    private Long expiresIn;

    private String refreshToken;

    private Date refreshTokenExpiration;

    private Long refreshTokenExpiresIn;

    private String scope;

    /**
     * Parsed form of scope that only setScopeSet writes; setScope does not update it, so the two
     * can differ.
     */
    private Set<String> scopeSet;

    private String idToken;

    private String issuedTokenType;

    @Schema(description = "The requested access token. This token can now be used to call Identity Broker APIs. "
            + "For example, with the 'Bearer' token type, use 'Bearer &lt;this access token value&gt;' "
            + "as the 'Authorization' header. The access token is a [JSON web token](\"https://jwt.io/\") (JWT).",
            example = "\"eyJ0eXAiOiJKV1QiLCJhbGciOiJSUzI1NiJ9xxxxHVcA76zjsGN2w..." + "\"")
    @JsonProperty(value = "access_token")
    @Nullable
    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(@Nullable String accessToken)
    {
        this.accessToken = accessToken;
    }

    @JsonIgnore
    @Nullable
    public Date getExpiration()
    {
        return expiration;
    }

    public void setExpiration(Date expiration)
    {
        this.expiration = expiration;
    }

    @JsonIgnore
    public boolean isExpired()
    {
        // A token counts as expired only once the instant is strictly in the past; one with no
        // expiration is treated as never expired.
        if (expiration != null) {
            return expiration.getTime() < System.currentTimeMillis();
        }
        return false;
    }

    @Schema(
        description = "The time (in seconds) in which this token expires. If the return value is positive, the access"
                + " token is going to expire in that many seconds. If the return value is 0, the access token already "
                + "expired. If the return value is -1, token state could not be determined, since the access token "
                + "doesn't contain expiration value.",
        example = "21599")
    @JsonProperty(value = "expires_in")
    @Nullable
    public Long getExpiresIn()
    {
        // When expiration is known, the stored value is replaced by the current remainder, so
        // reading this getter changes state.
        if (expiration != null) {
            // Integer division truncates toward zero, so 1,999 ms left gives 1 and -500 ms gives
            // 0.
            expiresIn = (expiration.getTime() - System.currentTimeMillis()) / 1000L;
            // A past expiry, such as -30 s, is clamped to 0, so callers never see a negative
            // count.
            if (expiresIn < 0) {
                expiresIn = 0L;
            }
        }
        // Without an expiration this is whatever was last stored, which is null if nothing was
        // set.
        return expiresIn;
    }

    public void setExpiresIn(@Nullable Long expiresIn)
    {
        this.expiresIn = expiresIn;

        // Derives expiration from the current clock, so 3600 set at time T gives T plus 3,600,000
        // ms; a null value leaves any existing expiration untouched.
        if (expiresIn != null) {
            this.expiration = new Date(System.currentTimeMillis() + (expiresIn * 1000));
        }
    }

    @Schema(
        description =
            "The access token type. It provides the client with the information required to successfully utilize "
                + "the access token to make a protected resource request. For example, the 'Bearer' token type is "
                + "utilized by simply including the access token string in the request: "
                + "Authorization: Bearer mF_9.B5f-4.1JqM",
        example = "\"Bearer\"")
    @JsonProperty(value = "token_type")
    @Nullable
    public String getTokenType()
    {
        return tokenType;
    }

    public void setTokenType(@Nullable String tokenType)
    {
        this.tokenType = tokenType;
    }

    @Schema(
        description =
            "The refresh token associated with the access token, if any. This refresh token can be used to request "
                + "a refresh for the associated access token.",
        example = "21599")
    @JsonProperty(value = "refresh_token")
    @Nullable
    public String getRefreshToken()
    {
        return refreshToken;
    }

    public void setRefreshToken(@Nullable String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    @JsonIgnore
    @Nullable
    public Date getRefreshTokenExpiration()
    {
        return refreshTokenExpiration;
    }

    public void setRefreshTokenExpiration(@Nullable Date refreshTokenExpiration)
    {
        this.refreshTokenExpiration = refreshTokenExpiration;
    }

    @JsonIgnore
    public boolean isRefreshTokenExpired()
    {
        // Same strict-past rule as isExpired, applied to the refresh token's expiry.
        if (refreshTokenExpiration != null) {
            return refreshTokenExpiration.getTime() < System.currentTimeMillis();
        }
        return false;
    }

    @JsonIgnore
    public Long getRefreshTokenExpiresIn()
    {
        // Uses the same truncation and clamping as getExpiresIn. The field has no setter, so once
        // refreshTokenExpiration is set back to null this returns the last value computed here, or
        // null if none was.
        if (refreshTokenExpiration != null) {
            refreshTokenExpiresIn = (refreshTokenExpiration.getTime() - System.currentTimeMillis()) / 1000L;
            if (refreshTokenExpiresIn < 0) {
                refreshTokenExpiresIn = 0L;
            }
        }
        return refreshTokenExpiresIn;
    }

    @Schema(
        description = "The scope of the access token issued. The value is expressed as a list of space-\n"
                + "delimited, case-sensitive strings.",
        example = "\"admin openid\"")
    @Nullable
    public String getScope()
    {
        return scope;
    }

    public void setScope(@Nullable String scope)
    {
        this.scope = scope;
    }

    @JsonIgnore
    @Nullable
    public Set<String> getScopeSet()
    {
        return scopeSet;
    }

    public void setScopeSet(@Nullable Set<String> scopeSet)
    {
        // A null or empty set is ignored, which leaves both scopeSet and scope as they were.
        if (scopeSet != null && !scopeSet.isEmpty()) {
            this.scopeSet = scopeSet;
            // Keeps the string form in step with the set, in the set's iteration order: {admin,
            // openid} iterated in that order gives "admin openid".
            this.scope = StringUtils.join(scopeSet, " ");
        }
    }

    @Schema(
        description = "ID Token value as defined by OpenID Connect 1.0"
    )
    @JsonProperty(value = "id_token")
    @Nullable
    public String getIdToken()
    {
        return idToken;
    }

    public void setIdToken(@Nullable String idToken)
    {
        this.idToken = idToken;
    }

    @Schema(
            description = "An identifier for the representation of the issued security token. "
                    + "Issued token type is set when the grant type is token exchange.",
            example = "urn:ietf:params:oauth:token-type:access_token"
    )
    @JsonProperty(value = "issued_token_type")
    @Nullable
    public String getIssuedTokenType()
    {
        return issuedTokenType;
    }

    public void setIssuedTokenType(@Nullable String issuedTokenType)
    {
        this.issuedTokenType = issuedTokenType;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any object whose toString gives the same text counts as equal, so two tokens with the
        // same three token strings match even if their type, expiry or scope differ.
        return obj != null && toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same text that equals compares, which keeps hashCode consistent with equals.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        // A null access, id or refresh token is appended as the text "null".
        return new StringBuilder().append(getAccessToken())
            .append(TOKEN_SEPARATOR).append(getIdToken())
            .append(TOKEN_SEPARATOR).append(getRefreshToken())
            .toString();
    }

}
