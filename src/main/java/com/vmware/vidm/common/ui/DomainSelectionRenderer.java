package com.vmware.vidm.common.ui;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.ui.model.DomainSelectionData;
import com.vmware.vidm.common.ui.model.DomainSelectionFormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a form for selection of the domain and whether to remember the selection. On submit
 * the server side will set a persistent cookie for the selected domain if remembering was requested.
 * The submitted form carries the fields
 * 1. {@code remember}
 * 2. {@code selectedDomain}
 * 3. {@code contextId}
 */
public class DomainSelectionRenderer extends FreemarkerTemplateRenderer<DomainSelectionData> {

   private static final Logger log = LoggerFactory.getLogger(DomainSelectionRenderer.class);

   @VisibleForTesting
   static final String FORM_PARAM_REMEMBER_SETTING = "remember";

   static final String SELECTED_DOMAIN = "selectedDomain";
   static final String CONTEXT_ID = "contextId";
   /**
    * DN persists the remembered domain. US is a legacy cookie that this class only removes and
    * never sets.
    */
   static final String DOMAIN_NAME_COOKIE_NAME = "DN";
   static final String LEGACY_USERSTORE_COOKIE_NAME = "US";
   static final String DOMAIN_SELECTION_DATA_KEY = "uiDomainSelectionFormData";
   static final String TEMPLATE_NAME = "domain-selection/domain-selection.ftl";

   public DomainSelectionRenderer() {
      super(TEMPLATE_NAME, DOMAIN_SELECTION_DATA_KEY);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final DomainSelectionData data) {
      return renderTemplate(routingContext, data);
   }

   /**
    *
    * @param routingContext based on the cookie for the persisted domain name
    * @return the validated domain name from the cookie, or empty if it is missing or invalid
    */
   public Optional<String> getDomainNameFromCookie(final RoutingContext routingContext) {
      try {
         // A value that fails validation throws ConstraintViolationException. The cookie is then
         // removed through the response and the lookup is treated as empty.
         return getCookie(routingContext, DOMAIN_NAME_COOKIE_NAME)
            .map(decodedValue -> cookieValidationRunner.validateDomainCookie(decodedValue));
      } catch (ConstraintViolationException e) {
         log.debug("Cookie {} was invalid, removing from context", DOMAIN_NAME_COOKIE_NAME);
         routingContext.response().removeCookie(DOMAIN_NAME_COOKIE_NAME);
         return Optional.empty();
      }
   }

   /**
    * Reads the form attributes {@code selectedDomain}, {@code remember} and {@code contextId}
    * from the request.
    *
    * @param routingContext for the incoming authentication request
    * @return Data needed to handle the incoming auth request.
    */
   public DomainSelectionFormSubmitData parse(final RoutingContext routingContext) {
      final HttpServerRequest request = routingContext.request();
      // A missing field, or any value other than "true" in any letter case, means remember is
      // false.
      final boolean remember = Boolean.parseBoolean(request.getFormAttribute(FORM_PARAM_REMEMBER_SETTING));
      final String selectedDomainValue = request.getFormAttribute(SELECTED_DOMAIN);

      // delete the user domain cookies in all cases
      this.removeCookie(routingContext, DOMAIN_NAME_COOKIE_NAME);
      this.removeCookie(routingContext, LEGACY_USERSTORE_COOKIE_NAME);
      // The cookie is written only after both old cookies are cleared, and only for a non-blank
      // domain. A submit without remember therefore leaves no remembered domain.
      if (remember && StringUtils.isNotBlank(selectedDomainValue)) {
         this.addCookie(routingContext, DOMAIN_NAME_COOKIE_NAME, selectedDomainValue);
      }
      // The selected domain is returned as submitted, even when blank or null.
      return new DomainSelectionFormSubmitData(request.path(), request.getFormAttribute(CONTEXT_ID),
         selectedDomainValue, remember);
   }
}
