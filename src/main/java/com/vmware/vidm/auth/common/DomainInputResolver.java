/*
 * Decides which first login form to render for a tenant: the domain dropdown or the username form.
 * The five-argument method can render the dropdown directly. Otherwise it asks VidmConfigProvider
 * whether identifier-based login is enabled, then continues on the injected executor and renders
 * through UserInputRenderHelper. The four-argument overload always takes the config path.
 */
package com.vmware.vidm.auth.common;

import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.vertx.ext.web.RoutingContext;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Resolve domain input of user in provided routing context.
 *
 */
@Component
@ParametersAreNonnullByDefault
public class DomainInputResolver {

   private static final Logger log = LoggerFactory.getLogger(DomainInputResolver.class);
   /**
    * Shared false constant. The short overload uses it as the skip flag, and the username-form
    * call uses it as the request-for-groups flag.
    */
   private static final boolean DO_NOT_INCLUDE_GROUPS = false;
   private final UserInputRenderHelper userInputRenderHelper;
   private final VidmConfigProvider vidmConfigProvider;
   private final ContextPassingExecutor executor;

   @Autowired
   public DomainInputResolver(UserInputRenderHelper userInputRenderHelper, VidmConfigProvider vidmConfigProvider,
         @Qualifier("authCommonExecutor") ContextPassingExecutor executor) {
      this.userInputRenderHelper = userInputRenderHelper;
      this.vidmConfigProvider = vidmConfigProvider;
      this.executor = executor;
   }

   public CompletableFuture<Void> promptForUserDomain(RoutingContext context, String tenantId, String programRefId,
         UUID clearIdentifierContext) {
      return promptForUserDomain(context, tenantId, programRefId, DO_NOT_INCLUDE_GROUPS, clearIdentifierContext);
   }

   public CompletableFuture<Void> promptForUserDomain(RoutingContext context, String tenantId, String programRefId,
         boolean skipTenantConfigForDomainDropdown, UUID clearIdentifierContext) {
      if (skipTenantConfigForDomainDropdown) {
         // When the flag is set, no tenant config is read and clearIdentifierContext is not used;
         // the dropdown is rendered at once.
         log.info("Skipping user identifier flow and displaying domain dropdown: {}", programRefId);
         return this.userInputRenderHelper.renderDomainSelection(context, tenantId, programRefId);
      }
      return this.vidmConfigProvider.isIdentifierBasedLoginEnabled(tenantId)
            .thenComposeAsync(identifierBasedLoginEnabled -> {
               // Boolean.TRUE.equals treats a null result as false, so an unknown setting falls
               // back to the domain dropdown.
               if (Boolean.TRUE.equals(identifierBasedLoginEnabled)) {
                  return this.userInputRenderHelper.renderUsernameForm(context, tenantId, programRefId,
                        DO_NOT_INCLUDE_GROUPS, clearIdentifierContext);
               } else {
                  return this.userInputRenderHelper.renderDomainSelection(context, tenantId, programRefId);
               }
            }, executor);
   }
}
