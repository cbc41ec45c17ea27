/*
 * Root media that exposes the auth methods link under the relation name AUTH_METHODS_RELATON,
 * storing and reading it through the base class's URI entries.
 */
package com.vmware.vidm.amms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.net.URI;

public class AuthenticationMethodManagementRootMedia extends AbstractMediaType {

    // Media type base root name.
    public static final String MEDIA_TYPE_NAME = Constants.AMMS_MEDIA_TYPE_BASE_NAME + ".root+json";

    public static final String AUTH_METHODS_RELATON = "vidm-auth-methods";

    /**
     * JsonIgnore keeps this getter from becoming its own JSON property; the value is the href of
     * the link stored under the relation.
     */
    @JsonIgnore
    public URI getAuthMethodsUri() {
        return this.getUri(AUTH_METHODS_RELATON).getHref();
    }

    public void setAuthMethodsUri(URI uri) {
        addUri(AUTH_METHODS_RELATON, uri);
    }
}
