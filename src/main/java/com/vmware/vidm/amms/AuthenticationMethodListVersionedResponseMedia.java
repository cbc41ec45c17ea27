/*
 * Answers a versioned request for the auth method list in one of two forms. One form is a bare
 * flag saying the client's version matched; the other carries the list together with its version
 * string. The boolean constructor builds the first form with no list or version. The list
 * constructor builds the second form with versionMatched set to false.
 */
package com.vmware.vidm.amms;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media type of versioned authentication method list.")
public class AuthenticationMethodListVersionedResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME
            + ".auth.method.version+json";

    /**
     * Primitive, so it defaults to false and can never be null.
     */
    @Schema(description = "Describes if the version matches the version sent in the request.", required = true)
    private boolean versionMatched;

    /**
     * Described as a hash of the returned list; this class only stores the string and computes
     * nothing.
     */
    @Schema(description = "Returns a hash of authenticationMethodListMedia being returned in response.")
    private String version;

    @Schema(description = "Returns a list of auth methods.")
    private AuthenticationMethodListMedia authenticationMethodListMedia;

    @SuppressWarnings("unused")
    private AuthenticationMethodListVersionedResponseMedia() {
    }

    public AuthenticationMethodListVersionedResponseMedia(boolean versionMatched) {
        this.versionMatched = versionMatched;
    }

    /**
     * versionMatched is set to false explicitly, so a response built with a list reports no match
     * unless setVersionMatched is called afterwards.
     */
    public AuthenticationMethodListVersionedResponseMedia(AuthenticationMethodListMedia authenticationMethodListMedia, String version) {
        this.authenticationMethodListMedia = authenticationMethodListMedia;
        this.version = version;
        this.versionMatched = false;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAuthenticationMethodListMedia(AuthenticationMethodListMedia authenticationMethodListMedia) {
        this.authenticationMethodListMedia = authenticationMethodListMedia;
    }

    public void setVersionMatched(boolean versionMatched) {
        this.versionMatched = versionMatched;
    }

    public boolean isVersionMatched() {
        return versionMatched;
    }

    public AuthenticationMethodListMedia getAuthenticationMethodListMedia() {
        return authenticationMethodListMedia;
    }
}
