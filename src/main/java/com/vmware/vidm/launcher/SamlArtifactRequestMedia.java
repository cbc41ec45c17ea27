/*
 * Carries a password-needed flag, a state string and the user's password as the body of a SAML
 * artifact request, all set through the constructor.
 */
package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SamlArtifactRequestMedia",
        description = "A media that handles the request for SAML artifact.")
public class SamlArtifactRequestMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.launcher.saml.artifact.request+json";

   /**
    * Defaults to false when the no-argument constructor is used; the getter is named
    * isPasswordNeeded, so bean naming exposes it as passwordNeeded.
    */
   private boolean passwordNeeded;
   private String state;
   private String userPassword;

   public SamlArtifactRequestMedia() {

   }

   public SamlArtifactRequestMedia(boolean passwordNeeded, String state, String userPassword) {
      this.passwordNeeded = passwordNeeded;
      this.state = state;
      this.userPassword = userPassword;
   }

   public boolean isPasswordNeeded() {
      return passwordNeeded;
   }

   public String getState() {
      return state;
   }

   public String getUserPassword() {
      return userPassword;
   }
}
