/*
 * Reports that a token's fingerprint failed validation. It carries the token id, optionally the
 * JWT itself, and the user agent, IP address and org network of the client that presented it.
 * Callers fill it either through setters or through with-methods that return the same instance,
 * and both write the same fields. Unlike the neighbouring media classes it has no
 * JsonIgnoreProperties annotation, so unknown JSON properties are handled as the mapper's own
 * configuration decides.
 */
package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * Representation of the payload to post a token fingerprint validation failure notification.
 */
@Schema(
   name = "TokenFingerprintFailureNotification",
   description = "Represents the media for posting a failure notification during fingerprint validation."
)
public class TokenFingerprintFailureNotificationMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.token.fingerprint.failure.notify+json";

   /**
    * Kept as a String; the schema marks it required, but nothing in this class checks that it is
    * set.
    */
   private String tokenId;
   /**
    * Optional raw JWT, left null when the caller sends only the id.
    */
   private String token;
   /**
    * User agent, IP and network mirror the fields of FingerprintMetadataTO, here describing the
    * request whose fingerprint failed.
    */
   private String userAgent;
   private String ipAddress;
   private UUID orgNetworkId;
   /**
    * Primitive boolean, so an object never given a value, or JSON without this property, yields
    * false rather than null.
    */
   private boolean monitoringOnly;

   /** @return {@link TokenFingerprintFailureNotificationMedia#tokenId} */
   @Schema(
      description = "Token Id associated with the failed fingerprint.",
      example = "f497a569-291a-4459-a918-a65d33db02d9",
      requiredMode = REQUIRED
   )
   public String getTokenId() {
      return this.tokenId;
   }

   /** @param tokenId {@link TokenFingerprintFailureNotificationMedia#tokenId} */
   public void setTokenId(final String tokenId) {
      this.tokenId = tokenId;
   }

   /** @return {@link TokenFingerprintFailureNotificationMedia#token} */
   @Schema(
      description = "JWT format Token associated with the failed fingerprint.",
      requiredMode = NOT_REQUIRED
   )
   public String getToken() {
      return this.token;
   }

   /** @param token {@link TokenFingerprintFailureNotificationMedia#token} */
   public void setToken(String token) {
      this.token = token;
   }

   /** @return {@link TokenFingerprintFailureNotificationMedia#userAgent} */
   @Schema(
      description = "User agent used by the client when providing the token.",
      example = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_6)",
      requiredMode = REQUIRED
   )
   public String getUserAgent() {
      return this.userAgent;
   }

   /** @param userAgent {@link TokenFingerprintFailureNotificationMedia#userAgent} */
   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   /** @return {@link TokenFingerprintFailureNotificationMedia#ipAddress} */
   @Schema(
      description = "Source IP of the client which provided the token.",
      example = "192.168.0.1",
      requiredMode = REQUIRED
   )
   public String getIpAddress() {
      return this.ipAddress;
   }

   /** @param ipAddress {@link TokenFingerprintFailureNotificationMedia#ipAddress} */
   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   /** @return {@link TokenFingerprintFailureNotificationMedia#orgNetworkId} */
   @Schema(
      description = "Org network ID from the fingerprint",
      example = "e8311e9c-ae73-487f-adb9-bb471e71dccc"
   )
   public UUID getOrgNetworkId() {
      return this.orgNetworkId;
   }

   /** @param orgNetworkId {@link TokenFingerprintFailureNotificationMedia#orgNetworkId} */
   public void setOrgNetworkId(UUID orgNetworkId) {
      this.orgNetworkId = orgNetworkId;
   }

   /** @return {@link TokenFingerprintFailureNotificationMedia#monitoringOnly} */
   @Schema(
      description = "Flag indicating if fingerprint is for monitoring only",
      example = "true"
   )
   public boolean isMonitoringOnly() {
      return this.monitoringOnly;
   }

   /** @param monitoringOnly {@link TokenFingerprintFailureNotificationMedia#monitoringOnly} */
   public void setMonitoringOnly(final boolean monitoringOnly) {
      this.monitoringOnly = monitoringOnly;
   }

   /**
    * Each with-method mutates this instance and returns it, so new
    * TokenFingerprintFailureNotificationMedia().withTokenId(id).withIpAddress(ip) builds one
    * object.
    */
   public TokenFingerprintFailureNotificationMedia withTokenId(String tokenId) {
      this.tokenId = tokenId;
      return this;
   }

   public TokenFingerprintFailureNotificationMedia withToken(String token) {
      this.token = token;
      return this;
   }

   public TokenFingerprintFailureNotificationMedia withUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
   }

   public TokenFingerprintFailureNotificationMedia withIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
      return this;
   }

   public TokenFingerprintFailureNotificationMedia withOrgNetworkId(UUID orgNetworkId) {
      this.orgNetworkId = orgNetworkId;
      return this;

   }
   /**
    * Takes a primitive, so the flag can never be set to null.
    */
   public TokenFingerprintFailureNotificationMedia withMonitoringOnly(final boolean monitoringOnly) {
      this.monitoringOnly = monitoringOnly;
      return this;
   }
}
