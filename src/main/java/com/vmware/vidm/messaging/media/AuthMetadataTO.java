/*
 * Abstract base for the authentication settings a consumer's callback needs. Jackson reads and
 * writes an "authType" property and uses it to choose the concrete subclass. Swagger documents the
 * same property as the discriminator, so the API description and the JSON format use the same
 * names.
 */
package com.vmware.vidm.messaging.media;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;

@ApiModel(
        value = "AuthMetadata", description = "Defines the authentication needed to send messages to a consumer.",
        subTypes = {BasicAuthMetadataTO.class, SSLBasicAuthMetadataTO.class, ServiceAuthMetadataTO.class},
        discriminator = "authType")
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "authType")
@JsonSubTypes({
        // The names "basic", "ssl" and "service" are the wire values of authType, and Jackson maps
        // each one to its class. An incoming value not listed here does not resolve to a subtype
        // under Jackson's default settings.
        @JsonSubTypes.Type(value = BasicAuthMetadataTO.class, name = "basic"),
        @JsonSubTypes.Type(value = SSLBasicAuthMetadataTO.class, name = "ssl"),
        @JsonSubTypes.Type(value = ServiceAuthMetadataTO.class, name = "service")})
public abstract class AuthMetadataTO {
}
