/*
 * JSON resource that registers a consumer. It names a destination and gives a callback URI where
 * messages should be delivered, plus the authentication for that callback. The plain setters serve
 * deserialization, and each with-method assigns the same field and returns this, so calls can be
 * chained, as in new ConsumerMedia().withName(n).withDestinationName(d). The media type string
 * comes from a constant and is kept out of the JSON body.
 */
package com.vmware.vidm.messaging.media;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URI;

@ApiModel(value = "Consumer", description = "Represents a messaging consumer.")
public class ConsumerMedia extends AbstractMediaType {

    /**
     * The vendor media type for one consumer; the list resource uses the same string with a
     * ".list" suffix.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging.consumer+json";

    private String name;
    private String destinationName;
    /**
     * The endpoint that receives messages; authMetadata describes how to authenticate to it.
     */
    private URI callbackURI;
    /**
     * Declared with the abstract type, so the concrete subclass in JSON comes from its authType
     * property.
     */
    private AuthMetadataTO authMetadata;

    @ApiModelProperty(value = "Name of the consumer")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fluent variant of setName; it returns the same instance, not a copy.
     */
    public ConsumerMedia withName(String name) {
        this.name = name;
        return this;
    }

    @ApiModelProperty(value = "Destination this consumer is for")
    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public ConsumerMedia withDestinationName(String destinationName) {
        this.destinationName = destinationName;
        return this;
    }

    @ApiModelProperty(value = "The URI of the consumer to receive messages")
    public URI getCallbackURI() {
        return callbackURI;
    }

    public void setCallbackURI(URI callbackURI) {
        this.callbackURI = callbackURI;
    }

    public ConsumerMedia withCallbackURI(URI callbackURI) {
        this.callbackURI = callbackURI;
        return this;
    }

    @ApiModelProperty(value = "Authentication configuration for the consumer's callbackUri")
    public AuthMetadataTO getAuthMetadata() {
        return authMetadata;
    }

    public void setAuthMetadata(AuthMetadataTO authMetadata) {
        this.authMetadata = authMetadata;
    }

    public ConsumerMedia withAuthMetadata(AuthMetadataTO authMetadata) {
        this.authMetadata = authMetadata;
        return this;
    }

    @JsonIgnore
    public String getMediaType() {
        return MEDIA_TYPE_NAME;
    }
}
