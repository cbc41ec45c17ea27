/*
 * Renders the dynamic-form Freemarker template, exposing a DynamicFormData under the uiDynamicForm
 * key.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.DynamicFormData;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class DynamicFormRenderer extends FreemarkerTemplateRenderer<DynamicFormData> {

   /**
    * The template reads its model under this name.
    */
   private static final String DYNAMIC_FORM_DATA_KEY = "uiDynamicForm";
   private static final String TEMPLATE_NAME = "dynamic-form/dynamic-form.ftl";

   public DynamicFormRenderer() {
      super(TEMPLATE_NAME, DYNAMIC_FORM_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext,
                                         final DynamicFormData dynamicFormData) {
      return renderTemplate(routingContext, dynamicFormData);
   }
}
