/*
 * Builds a root document that lists service URIs keyed by relation name. Each with method
 * registers one URI through addUri and returns this, so calls can be chained. Each get method
 * reads the href back through getUri. The getters are marked to be ignored, so Jackson does not
 * emit them as separate properties.
 */
package com.vmware.vidm.authcontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.net.URI;

public class RootMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME +".root+json";

    /**
     * These relation names are the keys shared by each with method and its matching get method, so
     * a getter finds only what its with method stored.
     */
    private static final String PRE_LOGIN_RELATION = "vidm-pre-login";
    private static final String HEALTH_RELATION = "health";
    private static final String LOGIN_RELATION = "vidm-login";
    private static final String POST_LOGIN_RELATION = "vidm-post-login";
    private static final String SYSTEM_RELATION = "system";

    public RootMedia withHealthUri(URI healthUri) {
        addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    public RootMedia withPreLoginUri(URI preLoginUri) {
        addUri(PRE_LOGIN_RELATION, preLoginUri);
        return this;
    }

    public RootMedia withPostLoginUri(URI postLoginUri) {
        addUri(POST_LOGIN_RELATION, postLoginUri);
        return this;
    }

    public RootMedia withLoginUri(URI loginUri) {
        addUri(LOGIN_RELATION, loginUri);
        return this;
    }

    public RootMedia withSystemUri(URI loginUri) {
        addUri(SYSTEM_RELATION, loginUri);
        return this;
    }

    /**
     * Returns the href that withHealthUri stored, looked up under the same relation name.
     */
    @JsonIgnore
    public URI getHealthUri() {
        return getUri(HEALTH_RELATION).getHref();
    }

    @JsonIgnore
    public URI getPreLoginUri() {
        return getUri(PRE_LOGIN_RELATION).getHref();
    }

    @JsonIgnore
    public URI getLoginUri() {
        return getUri(LOGIN_RELATION).getHref();
    }

    @JsonIgnore
    public URI getPostLoginUri() {
        return getUri(POST_LOGIN_RELATION).getHref();
    }

    @JsonIgnore
    public URI getSystemUri() {
        return getUri(SYSTEM_RELATION).getHref();
    }
}
