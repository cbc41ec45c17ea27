/*
 * Reports the result of authenticating against an LDAP directory as a success flag, an external id
 * and an error message, under the vendor media type MEDIA_TYPE. The with-methods set fields and
 * return the same instance, e.g. new
 * LdapDirectoryAuthenticationResponseMedia().withFailure().withErrorMessage(msg).
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    description = "Represents an LDAP directory authentication response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryAuthenticationResponseMedia {
    public static final String MEDIA_TYPE =
        "application/vnd.vmware.vidm.usergroup.ldap.directory.authentication.response+json";
    /**
     * Defaults to false, so an instance counts as a failure until withSuccess or
     * setSuccessfulAuth(true) runs. Jackson sees it as the property successfulAuth, through the
     * isSuccessfulAuth getter.
     */
    private boolean isSuccessfulAuth;
    private String externalId;
    private String errorMessage;

    public boolean isSuccessfulAuth() {
        return isSuccessfulAuth;
    }

    public void setSuccessfulAuth(boolean successfulAuth) {
        isSuccessfulAuth = successfulAuth;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Writes the field directly, since the setter does only the same.
     */
    public LdapDirectoryAuthenticationResponseMedia withSuccess() {
        this.isSuccessfulAuth = true;
        return this;
    }

    public LdapDirectoryAuthenticationResponseMedia withFailure() {
        this.isSuccessfulAuth = false;
        return this;
    }

    public LdapDirectoryAuthenticationResponseMedia withExternalId(String externalId) {
        this.setExternalId(externalId);
        return this;
    }

    public LdapDirectoryAuthenticationResponseMedia withErrorMessage(String errorMessage) {
        this.setErrorMessage(errorMessage);
        return this;
    }
}
