/*
 * Describes the token service entry point as a set of named HATEOAS links kept by the
 * AbstractMediaType parent. Each with-method stores a URI under one relation constant through
 * addUri and returns this for chaining. Each get...Uri method reads the matching link back through
 * getUri and returns its href. Only the links map reaches JSON, because the URI getters are
 * JsonIgnore'd, so clients see each relation as a key under links.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Map;

/**
 * Root media of the token service, holding links to its resources.
 *
 */
@Schema(name = "Root")
public class RootMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.root+json";

   /**
    * These names are the keys in the links map; a with-method and its getter must use the same
    * constant or the lookup misses.
    */
   public static final String HEALTH_RELATION       = "health";
   public static final String READY_RELATION        = "ready";
   public static final String USERS_RELATION        = "users";
   public static final String TOKENS_RELATION       = "tokens";
   public static final String TOKEN_REVOCATIONS_RELATION    = "revocations";
   public static final String TOKEN_VALIDATOR_RELATION = "validator";

   /**
    * Overridden only to attach the Schema description and example; the map itself comes unchanged
    * from the parent.
    */
   @Override
   @Schema(description = "HATEOAS links", accessMode = Schema.AccessMode.READ_ONLY,
      example = "{ \"self\": { \"href\": \"/path-to-self\" }" +
         "{ \"health\": { \"href\": \"/path-to-health\" }" +
         "{ \"ready\": { \"href\": \"/path-to-ready\" }" +
         "{ \"tokens\": { \"href\": \"/path-to-tokens\" }" +
         "{ \"revocations\": { \"href\": \"/path-to-revocator\" }" +
         "{ \"validator\": { \"href\": \"/path-to-validator\" }}")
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

   public RootMedia withTokensUri(URI tokensUri) {
      this.addUri(TOKENS_RELATION, tokensUri);
      return this;
   }

   public RootMedia withTokenRevocationsUri(URI tokenRevocationsUri) {
      this.addUri(TOKEN_REVOCATIONS_RELATION, tokenRevocationsUri);
      return this;
   }

   public RootMedia withTokenValidatorUri(URI tokenValidatorUri) {
      this.addUri(TOKEN_VALIDATOR_RELATION, tokenValidatorUri);
      return this;
   }

   /**
    * Hidden from JSON so the href is not emitted as a separate property beside the copy inside
    * links.
    */
   @JsonIgnore
   public URI getHealthUri() {
      return this.getUri(HEALTH_RELATION).getHref();
   }

   @JsonIgnore
   public URI getReadyUri() {
      return this.getUri(READY_RELATION).getHref();
   }

   @JsonIgnore
   public URI getUsersUri() {
      return this.getUri(USERS_RELATION).getHref();
   }

   @JsonIgnore
   public URI getTokensUri() {
      return this.getUri(TOKENS_RELATION).getHref();
   }

   @JsonIgnore
   public URI getTokenRevocationsUri() {
      return this.getUri(TOKEN_REVOCATIONS_RELATION).getHref();
   }

   @JsonIgnore
   public URI getTokenValidatorUri() {
      return this.getUri(TOKEN_VALIDATOR_RELATION).getHref();
   }
}
