/*
 * Root document of the service, exposing health and ready links through the base class's
 * named-link store. The with-methods add a link under a fixed relation and return this for
 * chaining. The getters read the href back by the same relation name and are excluded from JSON.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.net.URI;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RootMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.root+json";

    private static final String HEALTH_RELATION = "health";
    private static final String READY_RELATION = "ready";

    public RootMedia withHealthUri(URI healthUri) {
        addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    public RootMedia withReadyUri(URI readyUri) {
        addUri(READY_RELATION, readyUri);
        return this;
    }

    @JsonIgnore
    public URI getHealthUri() {
        return getUri(HEALTH_RELATION).getHref();
    }

    @JsonIgnore
    public URI getReadyUri() {
        return getUri(READY_RELATION).getHref();
    }
}
