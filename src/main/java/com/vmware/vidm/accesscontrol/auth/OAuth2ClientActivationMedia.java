/*
 * Carries the client id and the generated client secret returned when an OAuth 2.0 client is
 * activated, written to JSON as client_id and client_secret. Unlike the other media classes here,
 * it does not extend the shared media base type and defines no equals, hashCode or toString, so
 * instances compare by identity.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Data class represents the response to OAuth2 client activation
 *
 */
@Schema(name = "OAuth2ClientActivation",
      description = "The response of the client activation")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2ClientActivationMedia {
   public static final String MEDIA_TYPE_NAME_BASE = "application/vnd.vmware.horizon.manager.";
   public static final String SERIALIZATION_FORMAT_JSON = "+json";
   /**
    * The name is built from the shared base prefix, the clientactivationdetails name and the +json
    * suffix; the two public parts can compose other media type names in the same way.
    */
   public static final String MEDIA_TYPE_NAME = MEDIA_TYPE_NAME_BASE
         + "clientactivationdetails" + SERIALIZATION_FORMAT_JSON;


   private String clientId;
   /**
    * Holds the secret as a plain String, which serialization writes out unchanged under
    * client_secret.
    */
   private String clientSecret;

   public OAuth2ClientActivationMedia() { }

   public OAuth2ClientActivationMedia(final String clientId, final String clientSecret) {
      this.clientId = clientId;
      this.clientSecret = clientSecret;
   }

   @Schema(
         description =
               "identifier for the OAuth2 client.",
         example = "\"MyOAuth2Client@e9d80cec-4e12-4970-828d-ae4557e33174\"")
   @JsonProperty("client_id")
   public String getClientId() {
      return clientId;
   }

   @Schema(
         description = "generated client secret",
         example = "\"KVk06Qre8WQLNpMJVcNHsX5d7vHCVFf0DkxR1sDcT90dCZv\"")
   @JsonProperty("client_secret")
   public String getClientSecret(){
      return clientSecret;
   }

   public void setClientId(final String _clientId) {
      clientId = _clientId;
   }

   public void setClientSecret(final String _clientSecret){
      clientSecret = _clientSecret;
   }

}
