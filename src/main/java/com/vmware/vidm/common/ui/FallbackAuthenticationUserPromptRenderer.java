/*
 * Renders the fallback authentication prompt template, exposing a
 * FallbackAuthenticationUserPromptData under uiFallbackAuthPrompt.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.FallbackAuthenticationUserPromptData;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

/**
 * Renders fallback authentication user prompt template.
 *
 * @see FallbackAuthenticationUserPromptData
 */
public class FallbackAuthenticationUserPromptRenderer
   extends FreemarkerTemplateRenderer<FallbackAuthenticationUserPromptData> {

   private static final String FALLBACK_AUTH_PROMPT_DATA_KEY = "uiFallbackAuthPrompt";
   private static final String TEMPLATE_NAME = "fallback-auth-prompt/fallback-auth-prompt.ftl";

   public FallbackAuthenticationUserPromptRenderer() {
      // Uses the two-argument parent constructor, so the branding requirement stays at that
      // constructor's setting.
      super(TEMPLATE_NAME, FALLBACK_AUTH_PROMPT_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final FallbackAuthenticationUserPromptData
      fallbackAuthenticationData) {
      // The returned future completes when the parent has finished rendering the template.
      return renderTemplate(routingContext, fallbackAuthenticationData);
   }

}
