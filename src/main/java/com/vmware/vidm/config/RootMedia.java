/*
 * Builds the root link document of the API. Each with-method files a URI in the inherited link map
 * under a fixed relation name, and each get-method reads the link stored under that same name and
 * returns its href. The URI getters are marked ignored for JSON, so serialized output carries the
 * URIs only through getLinks.
 */
package com.vmware.vidm.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Map;

@Schema(description = "The HATEOAS root object for CDS")
public class RootMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE
            = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".root+json";

    /**
     * Relation names shared by the with- and get-methods. Because both sides use these constants,
     * renaming one keeps the writer and reader in step.
     */
    private static final String HEALTH_RELATION = "vidm-health";
    private static final String READY_RELATION = "vidm-ready";
    private static final String SERVICE_RELATION = "vidm-service";
    private static final String ITEMS_RELATION = "vidm-items";

    @Override
    @Schema(description = "HATEOAS links", example = "{ \"self\": { \"href\": \"/path-to-self\" }" +
            "{ \"vidm-health\": { \"href\": \"/path-to-health\" }" +
            "{ \"vidm-ready\": { \"href\": \"/path-to-ready\" }" +
            "{ \"vidm-service\": { \"href\": \"/path-to-service-discovery-apis\" }" +
            "{ \"vidm-items\": { \"href\": \"/path-to-items-apis\" }" +
            "}")
    public Map<String, Link> getLinks() {
        return super.getLinks();
    }

    public RootMedia withHealthUri(URI healthUri) {
        this.addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    public RootMedia withReadyUri(URI readyUri) {
        this.addUri(READY_RELATION, readyUri);
        return this;
    }

    public RootMedia withServiceUri(URI serviceUri) {
        this.addUri(SERVICE_RELATION, serviceUri);
        return this;
    }

    public RootMedia withItemsUri(URI itemsUri) {
        this.addUri(ITEMS_RELATION, itemsUri);
        return this;
    }

    @JsonIgnore
    public URI getHealthUri() {
        // Looks up the relation that withHealthUri writes to; the other three getters pair with
        // their with-methods in the same way.
        return getUri(HEALTH_RELATION).getHref();
    }

    @JsonIgnore
    public URI getReadyUri() {
        return getUri(READY_RELATION).getHref();
    }

    @JsonIgnore
    public URI getServiceUri() {
        return getUri(SERVICE_RELATION).getHref();
    }

    @JsonIgnore
    public URI getItemsUri() {
        return getUri(ITEMS_RELATION).getHref();
    }
}
