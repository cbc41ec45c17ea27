/*
 * Renders the custom access-denied Freemarker template, exposing a CustomAccessDeniedData under
 * the uiCustomAccessDenied key.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.CustomAccessDeniedData;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class CustomAccessDeniedRenderer extends FreemarkerTemplateRenderer<CustomAccessDeniedData> {

   private static final String CUSTOM_ACCESS_DENIED_DATA_KEY = "uiCustomAccessDenied";
   /**
    * The path is relative to the parent renderer's template location.
    */
   private static final String TEMPLATE_NAME = "custom-access-denied/custom-access-denied.ftl";

   public CustomAccessDeniedRenderer() {
      super(TEMPLATE_NAME, CUSTOM_ACCESS_DENIED_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext,
                                         final CustomAccessDeniedData customAccessDeniedData) {
      return renderTemplate(routingContext, customAccessDeniedData);
   }
}
