/*
 * Root resource of the migration API, exposing its hypermedia links, where the relation invoke
 * holds the health URI. withHealthUri stores that link and getHealthUri reads it back. The getter
 * is kept out of JSON, so the URI appears only inside links.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Map;

@Schema(name = "Root")
public class RootMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.migration.root+json";
    public static final String HEALTH_RELATION = "invoke";

    @Override
    @Schema(description = "HATEOAS links",
            accessMode = Schema.AccessMode.READ_ONLY,
            example = "{ " +
                    "\"self\": { \"href\": \"/path-to-self\" }" +
                    "{ \"invoke\": { \"href\": \"/path-to-health\" }" +
                    "}")
    public Map<String, Link> getLinks() {
        return super.getLinks();
    }

    public RootMedia withHealthUri(URI healthUri) {
        // Returns this so the call can be chained onto construction.
        addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    @JsonIgnore
    public URI getHealthUri() {
        return getUri(HEALTH_RELATION).getHref();
    }

}
