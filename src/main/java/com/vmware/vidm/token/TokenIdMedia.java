/*
 * Wraps one token identifier string, such as the UUID of an access or session token, for JSON
 * exchange; TokenInfoMedia extends it with the rest of a token's details. The id can be set by
 * constructor, setter or the chained withTokenId, which returns this same instance.
 */
package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * TokenIdMedia wraps token uuid identifier.
 *
 */
@Schema(
   name = "TokenId",
   description = "Represents the tokenId."
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenIdMedia extends AbstractMediaType {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.id+json";

   /** Token identifier. For example: UUID of access or session tokenId */
   private String tokenId;

   /**
    * Leaves tokenId null until the setter or withTokenId assigns it.
    */
   public TokenIdMedia() {
   }

   public TokenIdMedia(final String tokenId) {
      this.tokenId = tokenId;
   }

   /** @return {@link #tokenId} */
   @Schema(description = "Token identifier. For example: UUID of access or session tokenId",
           requiredMode = REQUIRED, example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
   public String getTokenId() {
      return this.tokenId;
   }

   /** @param tokenId {@link #tokenId} */
   public void setTokenId(final String tokenId) {
      this.tokenId = tokenId;
   }

   public TokenIdMedia withTokenId(final String tokenId) {
      this.tokenId = tokenId;
      return this;
   }
}
