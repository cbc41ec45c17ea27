package com.vmware.vidm.auth.common;

import com.vmware.vidm.auth.common.user.AbstractUserFetchException;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * UserInputProcessor completes the futures arising from handling user inputs by invoking this API
 */
@ParametersAreNonnullByDefault
public interface AuthUserInputConsumer {

   /**
    * Called by UserInputProcessor
    *
    * @param userFetchException
    *           - Optional, will be set when fetching the user failed.
    */
   CompletableFuture<Void> handleUserInput(RoutingContext context, AuthUserInputResult uiParseResult,
         Optional<AbstractUserFetchException> userFetchException);
}
