/*
 * Pairs a link key (rel) with its target address (href) for one service endpoint, as listed by
 * ServiceMetadataMedia. Values come from setters, the chaining with* methods or JSON, where
 * unknown properties are skipped.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

@Schema(name = "ServiceLink",
        description = "Represents link for a service endpoint")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceLinkTO {
   private String rel;
   /**
    * Held as a java.net.URI, so when read through Jackson the JSON string must parse as a valid
    * URI.
    */
   private URI href;

   @Schema(example = "\"validator\"",
           description = "Key for the link")
   public String getRel() {
      return rel;
   }

   public void setRel(String rel) {
      this.rel = rel;
   }

   @Schema(example = "\"https://host:port/usergroup/rest/api/rules/validate\"",
           description = "Link")
   public URI getHref() {
      return href;
   }

   public void setHref(URI href) {
      this.href = href;
   }

   public ServiceLinkTO withHref(URI href) {
      setHref(href);
      return this;
   }

   public ServiceLinkTO withRel(String rel) {
      setRel(rel);
      return this;
   }
}
