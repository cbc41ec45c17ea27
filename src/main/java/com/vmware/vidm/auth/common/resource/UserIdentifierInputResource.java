/*
 * Handles the login form POST of a user identifier. The value is stripped of newline,
 * carriage-return and tab at both ends and checked by ValidationRunner. It is then passed to
 * UserInputProcessor with the resolved tenant name, the context id and the clear-context flag. A
 * constraint violation re-renders the username form with the violation's message key, and any
 * other failure goes to the inherited exception handler. The first step runs on the shared
 * executor, and later steps follow asynchronously.
 */
package com.vmware.vidm.auth.common.resource;

import com.vmware.vidm.auth.common.UserInputProcessor;
import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.auth.common.utils.UseCase;
import com.vmware.vidm.auth.common.validations.ContextIdConstraint;
import com.vmware.vidm.auth.common.validations.ValidationRunner;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Rate limiting and concurrency throttling are applied under the login use case, with CSRF
 * protection off and token validation on for this path.
 */
@Path("/auth/login/input/useridentifier")
@Tag(name = "login", description = "The resource that prompt for entering a user identifier.")
@Component
@Validated
@CsrfProtectionDisabled
@TokenValidationEnabled
@RateLimited(useCase = UseCase.LOGIN)
@ConcurrencyThrottled(useCase = UseCase.LOGIN)
public class UserIdentifierInputResource extends AbstractAuthCommonUIResource {

    /**
     * Only these three characters are trimmed, and spaces are kept. So a tab, alice, CR, LF
     * becomes alice, while a leading space stays in the value.
     */
    private static final String CONTROL_CHARACTERS_TO_TRIM = "\n\r\t";
    @Autowired
    private UserInputProcessor userInputProcessor;

    @Autowired
    private ValidationRunner validationRunner;

    /**
     * The monitoring and tracing annotations share the login use case with the class-level rate
     * limit and throttle.
     */
    @POST
    @ResponseTimeMonitored(apiUseCase = UseCase.LOGIN)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Operation(summary = "Endpoint to POST user identifier as URL encoded form parameters")
    @Trace(useCase = UseCase.LOGIN)
    @ApiResponses({
            @ApiResponse(responseCode = "302", description = "Login succeeds or fails, and redirect to a certain URL"),
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information "
                    + "or if user is displayed a message in case of errors"),
            @ApiResponse(responseCode = "400", description = "If the userIdentifier value is invalid")
    })
    public CompletableFuture<Void> sendUserIdentifier(@Parameter(hidden = true) RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId String tenantId,
                                                      @ContextIdConstraint @NotBlank(message = "auth.login.invalid.input.parameters.error") @FormParam("contextId") String contextId,
                                                      @FormParam("username") String userIdentifier,
                                                      @FormParam("clearIdentifierContextParam") UUID clearIdentifierContextParam) {

        // A null username stays null after strip and then fails NotBlank, so it takes the form
        // re-render path below instead of reaching the processor. Wrapping each success in a
        // completed future lets the exceptionally branch also return a future, and the final
        // thenCompose flattens both into one CompletableFuture<Void>.
        return CompletableFuture.supplyAsync(() -> StringUtils.strip(userIdentifier, CONTROL_CHARACTERS_TO_TRIM), executor)
                .thenApply(trimmedUserIdentifier -> validationRunner.validateUserIdentifier(trimmedUserIdentifier))
                .thenCompose(validUserIdentifier -> userInputProcessor.handleUserIdentifierInput(routingContext,
                            authCommonServiceProvider.getTenantNameForAlias(tenantId), contextId, validUserIdentifier, clearIdentifierContextParam))
                .thenApply(CompletableFuture::completedFuture)
                    .exceptionally(exception -> {
                        // Failures from earlier stages usually arrive wrapped in a
                        // CompletionException, so the cleansed cause decides which branch runs.
                        Throwable cause = ExceptionUtils.cleanseTop(exception);
                        if (cause instanceof ConstraintViolationException) {
                            // The violation set has no defined order, so with several violations
                            // the key is whichever comes first from the iterator, and an empty set
                            // yields no key.
                            Optional<ConstraintViolation<?>> constraintViolation = ((ConstraintViolationException) cause).getConstraintViolations().stream().findFirst();
                            // The message template is the raw key as declared, for example
                            // auth.login.username.required, not resolved text.
                            Optional<String> errorKey = constraintViolation.map(ConstraintViolation::getMessageTemplate);
                            // Here the tenantId is passed as received, without the alias-to-name
                            // lookup used on the success path.
                            return userInputProcessor.renderUsernameFormOnInvalidInput(tenantId, routingContext, contextId, errorKey, clearIdentifierContextParam);
                        } else {
                            // The original exception is handed on here, not the cleansed cause.
                            return handleException(exception, routingContext);
                        }
                    }).thenCompose(Function.identity());
    }
}
