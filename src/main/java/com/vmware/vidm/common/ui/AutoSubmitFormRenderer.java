/*
 * Renders the auto-submit form template from an AutoSubmitForm model stored under
 * uiAutoSubmitFormData.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.AutoSubmitForm;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class AutoSubmitFormRenderer extends FreemarkerTemplateRenderer<AutoSubmitForm> {

   /**
    * Package-visible so tests in this package can check the key and template.
    */
   static final String AUTO_SUBMIT_FORM_DATA_KEY = "uiAutoSubmitFormData";
   static final String TEMPLATE_NAME = "auto-submit-form/auto-submit-form.ftl";

   public AutoSubmitFormRenderer() {
      // branding is not required for this form
      super(TEMPLATE_NAME, AUTO_SUBMIT_FORM_DATA_KEY, false);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final AutoSubmitForm autoSubmitForm) {
      return renderTemplate(routingContext, autoSubmitForm);
   }
}
