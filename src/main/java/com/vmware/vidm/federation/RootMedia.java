/*
 * Describes the federation service's entry point as a set of named URI links kept by the inherited
 * AbstractMediaType. The with methods add links under fixed relation names and return the same
 * object for chaining. The getters read the links back by those names.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

/**
 * The Root media type describes the URIs of the Federation
 * service.
 *
 */
@Schema(name = "Root")
public class RootMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.root+json";

    private static final String HEALTH_RELATION = "health";
    private static final String READY_RELATION = "ready";
    private static final String IDP_RELATION = "idp";

    public RootMedia withHealthUri(URI healthUri) {
        addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    public RootMedia withReadyUri(URI readyUri) {
        addUri(READY_RELATION, readyUri);
        return this;
    }

    /**
     * The link is stored under the idp relation whatever the parameter is called, and getUsersUri
     * reads that same relation back.
     */
    public RootMedia withIdpUri(URI userUri) {
        addUri(IDP_RELATION, userUri);
        return this;
    }

    /**
     * JsonIgnore keeps these getters out of the JSON body. Each one dereferences the looked-up
     * link without a null check, so it should only be called after the matching with method has
     * added that relation.
     */
    @JsonIgnore
    public URI getHealthUri() {
        return getUri(HEALTH_RELATION).getHref();
    }

    @JsonIgnore
    public URI getReadyUri() {
        return getUri(READY_RELATION).getHref();
    }

    @JsonIgnore
    public URI getUsersUri() {
        return getUri(IDP_RELATION).getHref();
    }
}
