/*
 * Continues the login once a user-input step has finished, acting as the AuthUserInputConsumer. It
 * builds the request context, then passes the tenant, context id, domain, optional identifier,
 * user and any fetch exception to the login event service. The resulting login response goes to
 * the shared response handler, and failures go to the routing context.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.AuthUserInputConsumer;
import com.vmware.vidm.auth.common.AuthUserInputResult;
import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.user.UserIdentifierFormat;
import com.vmware.vidm.federation.user.UserIdentifierSource;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public class AuthUserInputConsumerImpl extends AbstractLoginResource implements AuthUserInputConsumer {

   @Override
   public CompletableFuture<Void> handleUserInput(
      RoutingContext routingContext,
      AuthUserInputResult authUserInputResult,
      Optional<AbstractUserFetchException> userFetchExceptionOptional) {
      // An identifier, if present, is wrapped with source INPUT and a format looked up from its
      // attribute. That lookup goes through OptionalUtils.get with an "Unsupported user identifier
      // attribute" message, and anything it throws fails this stage and reaches exceptionally. The
      // fetch exception is passed on, not thrown.
      return getRequestContext(routingContext)
         .thenComposeAsync(requestContext -> loginEventService.processUserInput(
            authUserInputResult.getTenantId(),
            authUserInputResult.getContextId(),
            requestContext,
            authUserInputResult.getDomainName(),
            authUserInputResult.getUserIdentifierInput()
               .map(userIdentifier -> new UserIdentifier(
                  userIdentifier.getUserIdentifierInput(),
                  OptionalUtils.get(
                     UserIdentifierFormat.from(userIdentifier.getUserIdentifierAttribute()),
                     "Unsupported user identifier attribute"),
                  UserIdentifierSource.INPUT)),
            authUserInputResult.getUser(),
            userFetchExceptionOptional), executor)
         .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse),
            executor)
         .exceptionally(ex -> handleResourceException(ex, routingContext));
   }
}
