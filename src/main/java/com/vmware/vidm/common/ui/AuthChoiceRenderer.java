/*
 * Renders the authentication-type choice form and, on submit, reads the chosen type and context id
 * back into an AuthChoiceFormSubmitData. render and parse are used on separate requests: the first
 * shows the form, the second handles the post.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.AuthChoiceData;
import com.vmware.vidm.common.ui.model.AuthChoiceFormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

/**
 * Renders a form for user to choose authentication type
 */
public class AuthChoiceRenderer extends FreemarkerTemplateRenderer<AuthChoiceData> {

   /**
    * These form field names must match the inputs in auth-choice.ftl, or parse gets null values.
    */
   static final String CONTEXT_ID = "contextId";
   static final String AUTH_CHOICE_DATA_KEY = "uiAuthChoiceFormData";
   static final String TEMPLATE_NAME = "auth-choice/auth-choice.ftl";

   static final String SELECTED_AUTH_TYPE = "authChoice";

   public AuthChoiceRenderer() {
      super(TEMPLATE_NAME, AUTH_CHOICE_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final AuthChoiceData authChoiceData) {
      return renderTemplate(routingContext, authChoiceData);
   }

   /**
    * Vert.x returns null for a form attribute that is absent, so a missing choice or context id
    * reaches AuthChoiceFormSubmitData as null. Form attributes are only filled once the request
    * body has been read.
    */
   public AuthChoiceFormSubmitData parse(final RoutingContext routingContext) {
      final HttpServerRequest request = routingContext.request();
      final String selectedAuthType = request.getFormAttribute(SELECTED_AUTH_TYPE);
      return new AuthChoiceFormSubmitData(request.path(), request.getFormAttribute(CONTEXT_ID), selectedAuthType);
   }

}
