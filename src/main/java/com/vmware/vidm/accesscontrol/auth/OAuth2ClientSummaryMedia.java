/*
 * Carries a short summary of one OAuth 2.0 client for listings, as a plain bean whose annotated
 * getters define its JSON form. Fields are filled one by one through setters after the no-argument
 * constructor, with no validation or derived values. equals and hashCode combine the superclass
 * result with the same eleven fields, and the metadata array is left out of both.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.ClientMetadataTO;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "OAuth2ClientSummary", description = "An OAuth 2.0 client object")
public class OAuth2ClientSummaryMedia extends AbstractMediaType {
   /**
    * Vendor-specific JSON media type string for this summary representation.
    */
   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.oauth2clientsummary+json";
   private String  clientId;
   private String  scope;
   private String  displayName;
   /**
    * The Boolean wrappers stay null when never set, while isInternal defaults to false and the two
    * long values to 0.
    */
   private Boolean isActivated;
   private Boolean pkceEnforced;
   private boolean isInternal;
   private Boolean isPublicClient;
   private String grantTypes;
   private long lastSecretRotatedAt;
   private Integer secretTTL;
   private long createdDate;
   /**
    * Stored and returned as the same array reference; no copy is made on either side.
    */
   private ClientMetadataTO[] metadata;

   public OAuth2ClientSummaryMedia() {
      // do nothing
   }

   @Schema(description = "The client identifier of this OAuth 2.0 client", example = "\"oauth_clientid\"")
   public String getClientId() {
      return clientId;
   }

   public void setClientId(String clientId) {
      this.clientId = clientId;
   }

   @Schema(description = "The scope of this OAuth 2.0 client", example = "\"admin\"")
   public String getScope() {
      return scope;
   }

   public void setScope(String scope) {
      this.scope = scope;
   }

   /**
    * The JSON property is named rememberAs rather than displayName, and the setter shares that
    * name because both accessors belong to the same property.
    */
   @Schema(description = "The human friendly name of this OAuth 2.0 client", example = "\"my oauth client\"")
   @JsonProperty("rememberAs")
   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   @Schema(description = "Indicates if the OAuth 2.0 client has been activated.", example = "\"true\"", accessMode = Schema.AccessMode.READ_ONLY)
   public Boolean getIsActivated() {
      return isActivated;
   }

   public void setIsActivated(Boolean isActivated) {
      this.isActivated = isActivated;
   }

   /**
    * Following the is/set accessor pattern, the bean property is named internal, not isInternal as
    * the field is.
    */
   @Schema(description = "Indicates if the OAuth 2.0 client is internal or not.", example = "\"true\"")
   public boolean isInternal() {
      return isInternal;
   }

   public void setInternal(final boolean internal) {
      isInternal = internal;
   }

   @Schema(description = "Indicates if PKCE is enforced for the OAuth 2.0 client", example = "\"true\"", accessMode = Schema.AccessMode.READ_ONLY)
   public Boolean isPkceEnforced() {
      return pkceEnforced;
   }

   public void setPkceEnforced(Boolean pkceEnforced) {
      this.pkceEnforced = pkceEnforced;
   }

   @Schema(description = "Indicates if he OAuth 2.0 client is a public client without client_secret", example = "\"true\"")
   public Boolean isPublicClient() {
      return isPublicClient;
   }

   public void setPublicClient(Boolean publicClient) {
      isPublicClient = publicClient;
   }

   @Schema(description = "The grants of this OAuth 2.0 client", example = "\"authorization_code password\"")
   public String getGrantTypes() {
      return grantTypes;
   }

   public void setGrantTypes(final String grantTypes) {
      this.grantTypes = grantTypes;
   }

   @Schema(description = "Indicates the last time the secret was rotated", example = "TODO", accessMode = Schema.AccessMode.READ_ONLY)
   public long getLastSecretRotatedAt() {
      // Returns 0 when the value was never set, since the field is a primitive long.
      return lastSecretRotatedAt;
   }

   public void setLastSecretRotatedAt(final long lastSecretRotatedAt) {
      this.lastSecretRotatedAt = lastSecretRotatedAt;
   }

   @Schema(description = "Indicates the created time of the Client", example = "1716224522", accessMode = Schema.AccessMode.READ_ONLY)
   public long getCreatedDate() {
      return createdDate;
   }

   public void setCreatedDate(final long createdDate) {
      this.createdDate = createdDate;
   }

   @Schema(description = "Indicates after what time in minutes the secret must be rotated", example = "5184000")
   public Integer getSecretTTL() {
      return secretTTL;
   }

   public void setSecretTTL(final Integer secretTTL) {
      this.secretTTL = secretTTL;
   }

   @Schema(description = "Metadata of the client which is a collection of key/value pairs")
   public ClientMetadataTO[] getMetadata() {
      // Returns the stored array itself, so changes a caller makes to its elements show up in this
      // object.
      return metadata;
   }

   public void setMetadata(final ClientMetadataTO[] metadata) {
      this.metadata = metadata;
   }

   @Override
   public boolean equals(final Object o) {
      // The same reference is always equal, so the field comparison is skipped.
      if (this == o) return true;
      // Requires the exact same runtime class, so an instance of a subclass never equals an
      // instance of this class, which keeps equals symmetric.
      if (o == null || o.getClass() != getClass()) return false;
      final OAuth2ClientSummaryMedia that = (OAuth2ClientSummaryMedia) o;
      // Stops early if the superclass equals fails; otherwise compares the eleven fields in the
      // same order that hashCode appends them.
      return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(clientId, that.clientId)
            .append(scope, that.scope)
            .append(displayName, that.displayName)
            .append(isActivated, that.isActivated)
            .append(isInternal, that.isInternal)
            .append(pkceEnforced, that.pkceEnforced)
            .append(isPublicClient, that.isPublicClient)
            .append(grantTypes, that.grantTypes)
            .append(lastSecretRotatedAt, that.lastSecretRotatedAt)
            .append(secretTTL, that.secretTTL)
            .append(createdDate, that.createdDate)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // HashCodeBuilder requires an odd initial value and an odd multiplier, which 17 and 37 are;
      // the fields match those used in equals, so equal objects get equal hashes.
      return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(clientId)
            .append(scope)
            .append(displayName)
            .append(isActivated)
            .append(isInternal)
            .append(pkceEnforced)
            .append(isPublicClient)
            .append(grantTypes)
            .append(lastSecretRotatedAt)
            .append(secretTTL)
            .append(createdDate)
            .toHashCode();
   }

}
