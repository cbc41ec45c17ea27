/*
 * Names the OAuth client whose tokens are to be revoked, as a JSON body of the vendor revocation
 * media type. The id is set only through the public constructor, since there is no setter or
 * with-method.
 */
package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * Represents Media for Token revocation for OAuth client.
 *
 */
@Schema(name = "OAuthClientRevocation", description = "Media type for token revocation for OAuth client")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthClientRevocationMedia extends AbstractMediaType {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.oauthclient.revocation+json";

   /**
    * uuid of the oAuthClient.
    */
   private UUID oauthClientId;

   /**
    * Private so application code must supply a client id; Jackson can still call it reflectively
    * when reading JSON.
    */
   private OAuthClientRevocationMedia() {
   }

   public OAuthClientRevocationMedia(UUID oauthClientId) {
      this.oauthClientId = oauthClientId;
   }

   @Schema(description = "uuid of the oAuthClient.", requiredMode = REQUIRED,
           example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
   public UUID getOauthClientId() {
      return oauthClientId;
   }

}
