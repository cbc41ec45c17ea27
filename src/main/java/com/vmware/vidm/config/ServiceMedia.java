/*
 * Describes one discoverable service: identifier, optional alias, root URL and a metadata string,
 * plus links to its metadata, items and features added through the inherited link support. Plain
 * properties use setter-backed with-methods that return this. The three URI with-methods instead
 * file the URI under a fixed relation name.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

@Schema(description = "Media Type for service discovery")
public class ServiceMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".service+json";

    /**
     * Public, unlike RootMedia's relation names, so other code can use the same keys;
     * ITEMS_RELATION holds the same text as RootMedia's items relation.
     */
    public static final String METADATA_RELATION = "vidm-metadata";
    public static final String ITEMS_RELATION = "vidm-items";
    public static final String FEATURES_RELATION = "vidm-features";

    private String service;
    private String alias;
    /**
     * Kept as a String, not a URI, so no syntax check happens when it is set.
     */
    private String rootUrl;
    /**
     * Holds JSON text as an opaque string; nothing here parses or validates it.
     */
    private String metadata;

    @Schema(description = "Service identifier to be used for service discovery. Case-insensitive",
            required = true, example = "analytics")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public ServiceMedia withService(String service) {
        this.setService(service);
        return this;
    }

    @Schema(description = "Alias for the service.", example = "audit")
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public ServiceMedia withAlias(String alias) {
        this.setAlias(alias);
        return this;
    }

    @Schema(description = "HATEOAS root url of the service.",
            required = true, example = "http://example.com/analytics")
    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public ServiceMedia withRootUrl(String rootUrl) {
        this.setRootUrl(rootUrl);
        return this;
    }

    @Schema(description = "JSON object for additional service-specific metadata.", example = "{\"service.operation.timeout\" : \"10\")")
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public ServiceMedia withMetadata(String metadata) {
        this.setMetadata(metadata);
        return this;
    }

    /**
     * The URI goes only into the link set, not into the metadata string field.
     */
    public ServiceMedia withMetadataUri(URI metadataUri) {
        this.addUri(METADATA_RELATION, metadataUri);
        return this;
    }

    public ServiceMedia withItemsUri(URI itemsUri) {
        this.addUri(ITEMS_RELATION, itemsUri);
        return this;
    }

    public ServiceMedia withFeaturesUri(URI featuresUri) {
        this.addUri(FEATURES_RELATION, featuresUri);
        return this;
    }
}
