/*
 * Carries one named setting as an attribute name and string value pair in a JSON media payload,
 * identified by its media type name.
 */
package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "LauncherGlobalConfigMedia",
        description = "A media that lists enabled and disabled tenants for Launcher service to use Federation service")
public class LauncherGlobalConfigMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.launcher.global.config+json";

   private String attributeName;
   private  String value;

   /**
    * Leaves both fields null, so both getters return null for an instance built this way.
    */
   public LauncherGlobalConfigMedia() {

   }

   public LauncherGlobalConfigMedia(String attributeName, String value) {
      this.attributeName = attributeName;
      this.value = value;
   }

   public String getAttributeName() {
      return attributeName;
   }

   public String getValue() {
      return value;
   }
}
