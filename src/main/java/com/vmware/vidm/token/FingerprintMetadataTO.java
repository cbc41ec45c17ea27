/*
 * Carries the client details a token fingerprint was computed from (IP address, user agent and an
 * optional org network UUID) as a JSON transfer object. Jackson fills it through the no-argument
 * constructor and setters, while code builds it with the chained with-methods, and both routes
 * write the same three fields. Unknown JSON properties are skipped on read. The Schema annotations
 * only shape the published API description, so nothing here rejects a missing IP or user agent.
 */
package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * Metadata related to the request used for generating the fingerprint.
 */
@Schema(name = "FingerprintMetadata", description ="Metadata related to the request used for generating the fingerprint")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintMetadataTO {
   private String ipAddress;

   private String userAgent;

   /**
    * May stay null, because unlike the other two fields the schema does not mark it required.
    */
   private UUID orgNetworkId;

   public FingerprintMetadataTO() {
   }

   /** @return {@link FingerprintMetadataTO#ipAddress} */
   @Schema(description = "IP address of the request", requiredMode = REQUIRED, example = "192.168.0.1")
   public String getIpAddress() {
      return this.ipAddress;
   }

   /** @return {@link FingerprintMetadataTO#userAgent} */
   @Schema(description = "User Agent used by the client to make the request", requiredMode = REQUIRED, example = "Ipad 13.1")
   public String getUserAgent() {
      return this.userAgent;
   }

   /** @return {@link FingerprintMetadataTO#orgNetworkId} */
   @Schema(
      description = "Network UUID used for generating the fingerprint.",
      example = "6e987b2c-9087-4731-9331-bfd32409e270"
   )
   public UUID getOrgNetworkId() {
      return this.orgNetworkId;
   }

   /** @param ipAddress {@link FingerprintMetadataTO#ipAddress} */
   public void setIpAddress(final String ipAddress) {
      this.ipAddress = ipAddress;
   }

   /** @param userAgent {@link FingerprintMetadataTO#userAgent} */
   public void setUserAgent(final String userAgent) {
      this.userAgent = userAgent;
   }

   /** @param orgNetworkId {@link FingerprintMetadataTO#orgNetworkId} */
   public void setOrgNetworkId(final UUID orgNetworkId) {
      this.orgNetworkId = orgNetworkId;
   }

   /**
    * Each with-method sets one field and returns this same instance, so calls chain, e.g. new
    * FingerprintMetadataTO().withIpAddress(ip).withUserAgent(ua).
    */
   public FingerprintMetadataTO withIpAddress(final String ipAddress) {
      this.ipAddress = ipAddress;
      return this;
   }

   public FingerprintMetadataTO withUserAgent(final String userAgent) {
      this.userAgent = userAgent;
      return this;
   }

   public FingerprintMetadataTO withOrgNetworkId(final UUID networkId) {
      this.orgNetworkId = networkId;
      return this;
   }
}
