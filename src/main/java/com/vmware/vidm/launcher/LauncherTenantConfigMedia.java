package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Carries a single tenant setting of the Launcher service as a name and value pair of strings.
 */
@Schema(name = "LauncherTenantConfigMedia",
        description = "A tenant setting of the Launcher service")
public class LauncherTenantConfigMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.launcher.tenant.config+json";

   private String attributeName;
   private String value;

   /**
    * Leaves both the attribute name and the value null.
    */
   public LauncherTenantConfigMedia() {

   }

   /**
    * The value is kept as a string whatever type the attribute has.
    */
   public LauncherTenantConfigMedia(String attributeName, String value) {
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
