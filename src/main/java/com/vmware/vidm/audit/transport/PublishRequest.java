package com.vmware.vidm.audit.transport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the media type designed to publish audit entities to the analytics service. It carries
 * the json-encoded document(s) as its body along with a set of name-value properties.
 */
@ApiModel(value = "PublishRequest", description = "Media type that can be used to publish audit entities to "
      + "analytics service")
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishRequest implements Serializable {

   /**
    * The name of this media type.
    */
   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.analytics.publish.request+json";

   private static final long serialVersionUID = 1L;

   /**
    * Starts empty so withProperty can add entries. A map given to the constructor or to
    * withProperties replaces it and is kept by reference, not copied.
    */
   @ApiModelProperty(value = "Additional properties of the publish request, represented as name-value pairs ")
   private Map<String, String> properties = new HashMap<>();

   @ApiModelProperty(value = "The json-encoded documents to publish")
   private String body;

   /**
    * Used by the Builder, which then fills the fields directly.
    */
   private PublishRequest() {
      // use builder instead
   }

   public PublishRequest(Map<String, String> properties, String body) {
      this.properties = properties;
      this.body = body;
   }

   /**
    * Returns an immutable map of the request properties.
    *
    * @return a map with properties.
    */
   public Map<String, String> getProperties() {
      // A null map yields an empty map. The result is a read-only view, so later changes to the
      // underlying map still show through it.
      return Collections.unmodifiableMap(properties != null ? properties : Collections.emptyMap());
   }

   public String getBody() {
      return body;
   }

   /**
    * {@link PublishRequest} Builder
    */
   public static class Builder {

      /**
       * Each Builder holds a single instance. build returns that same object, so builder calls
       * made after build still change it.
       */
      private final PublishRequest request = new PublishRequest();

      public Builder withBody(String body) {
         request.body = body;
         return this;
      }

      public Builder withProperty(String key, String value) {
         // Writes into the current map, which is the caller's own map after withProperties.
         this.request.properties.put(key, value);
         return this;
      }

      public Builder withProperties(Map<String, String> properties) {
         this.request.properties = properties;
         return this;
      }

      public PublishRequest build() {
         return request;
      }
   }
}
