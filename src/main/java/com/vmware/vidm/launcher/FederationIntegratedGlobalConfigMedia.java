/*
 * Carries two lists of tenant names, enabled and disabled, as a JSON media payload with its own
 * media type name. Values are set through the constructor and read only through getters, since
 * there are no setters.
 */
package com.vmware.vidm.launcher;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "FederationIntegratedGlobalConfigMedia",
        description = "A media that lists enabled and disabled tenants for Launcher service to use Federation service")
public class FederationIntegratedGlobalConfigMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.launcher.federation.global.config+json";

   private List<String> enabledTenants;
   private List<String> disabledTenants;

   public FederationIntegratedGlobalConfigMedia() {

   }

   /**
    * Stores both lists as given, without copying, so later changes made by the caller show through
    * the getters.
    */
   public FederationIntegratedGlobalConfigMedia(List<String> enabledTenants, List<String> disabledTenants) {
      this.enabledTenants = enabledTenants;
      this.disabledTenants = disabledTenants;
   }

   public List<String> getEnabledTenants() {
      return enabledTenants;
   }

   public List<String> getDisabledTenants() {
      return disabledTenants;
   }
}
