/*
 * Returns a status string and a SAML artifact string as the body of a SAML artifact response, both
 * fixed at construction and exposed only through getters.
 */
package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SamlArtifactResponseMedia",
        description = "A media that handles the SAML artifact response.")
public class SamlArtifactResponseMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.launcher.saml.artifact.response+json";

   private String status;

   private String samlArt;

   /**
    * Leaves status and samlArt null, so both getters return null for an instance built this way.
    */
   public SamlArtifactResponseMedia() {

   }

   public SamlArtifactResponseMedia(String status, String samlArt) {
      this.status = status;
      this.samlArt = samlArt;
   }

   public String getStatus() {
      return status;
   }

   public String getSamlArt() {
      return samlArt;
   }
}
