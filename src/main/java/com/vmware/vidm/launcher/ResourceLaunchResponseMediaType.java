/*
 * Wraps a launch response object as a media payload whose JSON shows the wrapped object's
 * properties directly. Unlike most payloads here, it has a setter, so the wrapped object can be
 * replaced after construction.
 */
package com.vmware.vidm.launcher;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.launcher.desktop.model.ResourceLaunchResponseTO;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ResourceLaunchResponseMediaType",
        description = "A response for a ResourceLaunchRequest")
public class ResourceLaunchResponseMediaType extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.resource.info.launch.response+json";

   /**
    * Unwrapping writes the object's properties at the top level of this media's JSON instead of
    * under a nested key. The inclusion rule drops the value entirely when it is null.
    */
   @JsonUnwrapped
   @JsonInclude(JsonInclude.Include.NON_NULL)
   private ResourceLaunchResponseTO resourceLaunchResponseTO;


   public ResourceLaunchResponseMediaType() {
   }

   public ResourceLaunchResponseMediaType(ResourceLaunchResponseTO resourceLaunchResponseTO) {
      this.resourceLaunchResponseTO = resourceLaunchResponseTO;
   }

   public ResourceLaunchResponseTO getResourceLaunchResponseTO() {
      return resourceLaunchResponseTO;
   }

   public void setResourceLaunchResponseTO(ResourceLaunchResponseTO resourceLaunchResponseTO) {
      this.resourceLaunchResponseTO = resourceLaunchResponseTO;
   }
}
