/*
 * Renders the detailed-error template. The HTTP status of the response comes from the error data
 * instead of the parent's default.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.DetailedErrorData;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class DetailedErrorRenderer extends FreemarkerTemplateRenderer<DetailedErrorData> {

   static final String DETAILED_ERROR_DATA_KEY = "uiDetailedError";
   static final String TEMPLATE_NAME = "detailed-error/detailed-error.ftl";

   public DetailedErrorRenderer() {
      super(TEMPLATE_NAME, DETAILED_ERROR_DATA_KEY);
   }

   /**
    * Lets callers skip branding, for example when branding cannot be fetched.
    */
   public DetailedErrorRenderer(final boolean requiresBranding) {
      super(TEMPLATE_NAME, DETAILED_ERROR_DATA_KEY, requiresBranding);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext,
                                         final DetailedErrorData detailedErrorData) {
      // The three-argument renderTemplate sets the response status from getResponseStatusCode, so
      // the page carries the error's status code.
      return renderTemplate(routingContext, detailedErrorData, detailedErrorData.getResponseStatusCode());
   }
}
