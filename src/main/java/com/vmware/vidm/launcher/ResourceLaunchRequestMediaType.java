/*
 * Wraps the user's password as the body of a resource launch request, under its own media type
 * name.
 */
package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;

@Schema(name = "ResourceLaunchRequestMediaType",
        description = "A request to launch a virtual app, must contain the password for the user")
public class ResourceLaunchRequestMediaType extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.resource.info.launch.request+json";

   private String userPassword;

   public ResourceLaunchRequestMediaType() {
   }

   /**
    * The non-null annotation covers only this constructor; the no-argument form leaves
    * userPassword null.
    */
   public ResourceLaunchRequestMediaType(@Nonnull String userPassword) {
      this.userPassword = userPassword;
   }

   public String getUserPassword() {
      return userPassword;
   }
}
