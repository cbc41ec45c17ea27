/*
 * Renders the form-submit-response Freemarker template and exposes the given string to it under
 * uiFromSubmit.
 */
package com.vmware.vidm.common.internal;

import com.vmware.vidm.common.ui.FreemarkerTemplateRenderer;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

/**
 * Renders the form submit response template with the given string data.
 */
public class FormSubmitRenderer extends FreemarkerTemplateRenderer<String> {

   private static final String FORM_SUBMIT_DATA_KEY = "uiFromSubmit";
   private static final String TEMPLATE_NAME = "form-submit-response/form-submit-response.ftl";

   public FormSubmitRenderer() {
      // Uses the parent's two-argument constructor, so the branding requirement is whatever that
      // constructor sets, unlike renderers that pass false.
      super(TEMPLATE_NAME, FORM_SUBMIT_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final String data) {
      return renderTemplate(routingContext, data);
   }
}
