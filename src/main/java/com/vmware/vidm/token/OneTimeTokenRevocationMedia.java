/*
 * Wraps the one-time token to revoke, passing it to the TokenMedia parent, and adds no fields of
 * its own.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents Media for one time token revocation.
 *
 */
@Schema(name = "OneTimeTokenRevocation", description = "Media type for one time token revocation request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneTimeTokenRevocationMedia extends TokenMedia {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.onetime.revocation+json";

   /**
    * Private so application code must pass a token.
    */
   private OneTimeTokenRevocationMedia() {
   }

   public OneTimeTokenRevocationMedia(final String oneTimeToken) {
      super(oneTimeToken);
   }
}
