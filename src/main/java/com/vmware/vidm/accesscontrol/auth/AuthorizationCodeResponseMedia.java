/*
 * Holds the outcome of a service-to-service authorization request: a success flag, the issued
 * code, an HTTP status, and an OAuth 2.0 error code and description, plus the redirect URI. Fields
 * are set by setters or by chaining with-methods that return the same instance. equals and
 * hashCode compare the superclass state and all six fields.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(
        name = "AuthorizationCodeResponse",
        description = "Media for OAuth2 Authorize responses for service-service calls.")
public class AuthorizationCodeResponseMedia extends AbstractMediaType
{
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.authorization.code.response+json";

    /**
     * Boxed, so it stays null until set, and in equals null differs from false. Because the
     * accessors are getSuccess and setSuccess, Jackson's key is success, not isSuccess.
     */
    private Boolean isSuccess;
    private String authorizationCode;
    /**
     * Primitive int, so an unset status reads as 0 rather than null.
     */
    private int status;
    private String error;
    private String errorDescription;
    private String redirectUri;

    @Schema(description = "True if the request was successful and an authorization code is generated.")
    public Boolean getSuccess()
    {
        return isSuccess;
    }

    public void setSuccess(Boolean success)
    {
        isSuccess = success;
    }

    @Schema(
            description = "Authorization code generated for the request. Empty in case of error responses.")
    public String getAuthorizationCode()
    {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode)
    {
        this.authorizationCode = authorizationCode;
    }

    @Schema(
            description = "HTTP Status for the authorize response, Conforming to OAuth2 Authorization response.")
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Schema(description = "Error code according to OAuth2 spec")
    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    /**
     * The error_description key also covers setErrorDescription, because both share the implicit
     * property name.
     */
    @Schema(description = "Human-readable ASCII [USASCII] text providing additional information ")
    @JsonProperty("error_description")
    public String getErrorDescription()
    {
        return errorDescription;
    }

    @Schema(
            description = "Specifies the callback endpoint in your application that will receive the authorization code. It must match the redirect_uri defined in your OAuth2.0 client registration in Identity Broker. When sending the redirect_uri as a URL parameter it has to be URL encoded.")
    @JsonProperty("redirect_uri")
    public String getRedirectUri()
    {
        return redirectUri;
    }

    /**
     * JSON key redirect_uri comes from the annotation on getRedirectUri.
     */
    public void setRedirectUri(String redirectUri)
    {
        this.redirectUri = redirectUri;
    }

    public void setErrorDescription(String errorDescription)
    {
        this.errorDescription = errorDescription;
    }

    /**
     * The with-methods return this instance for chaining; withIsSuccess and withCode write
     * isSuccess and authorizationCode even though their names differ from the setters.
     */
    public AuthorizationCodeResponseMedia withIsSuccess(Boolean isSuccess)
    {
        this.isSuccess = isSuccess;
        return this;
    }

    public AuthorizationCodeResponseMedia withCode(String code)
    {
        this.authorizationCode = code;
        return this;
    }

    public AuthorizationCodeResponseMedia withStatus(int status)
    {
        this.status = status;
        return this;
    }

    public AuthorizationCodeResponseMedia withError(String error)
    {
        this.error = error;
        return this;
    }

    public AuthorizationCodeResponseMedia withErrorDescription(String errorDescription)
    {
        this.errorDescription = errorDescription;
        return this;
    }

    public AuthorizationCodeResponseMedia withRedirectUri(String redirectUri)
    {
        this.redirectUri = redirectUri;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Runtime class comparison means subclass instances never equal this class, so equals
        // stays symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        AuthorizationCodeResponseMedia that = (AuthorizationCodeResponseMedia) o;

        //@formatter:off
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(status, that.status)
                .append(isSuccess, that.isSuccess)
                .append(authorizationCode, that.authorizationCode)
                .append(error, that.error)
                .append(errorDescription, that.errorDescription)
                .append(redirectUri, that.redirectUri)
                .isEquals();
        //@formatter:on
    }

    /**
     * Covers the same six fields as equals, in a different order. Equal objects still get equal
     * hashes, because each object's hash is always built in this one fixed order.
     */
    @Override
    public int hashCode()
    {
        //@formatter:off
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(isSuccess)
                .append(authorizationCode)
                .append(status)
                .append(error)
                .append(errorDescription)
                .append(redirectUri)
                .toHashCode();
        //@formatter:on
    }

}
