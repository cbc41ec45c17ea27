/*
 * Renders the access-denied Freemarker template, exposing an AccessDeniedData to it under the
 * uiAccessDenied key.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.AccessDeniedData;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class AccessDeniedRenderer extends FreemarkerTemplateRenderer<AccessDeniedData> {

   /**
    * The template must read its model under this exact name.
    */
   private static final String ACCESS_DENIED_DATA_KEY = "uiAccessDenied";
   private static final String TEMPLATE_NAME = "access-denied/access-denied.ftl";

   public AccessDeniedRenderer() {
      super(TEMPLATE_NAME, ACCESS_DENIED_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final AccessDeniedData accessDeniedData) {
      return renderTemplate(routingContext, accessDeniedData);
   }
}
