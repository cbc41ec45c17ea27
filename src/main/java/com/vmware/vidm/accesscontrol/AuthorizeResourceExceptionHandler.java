/*
 * Turns a failed OAuth2 authorize request into an HTTP response. A Vert.x failure handler reads
 * the routing context's failure and the AuthorizeRequest stored under "AuthorizeRequest",
 * publishes exception metrics, and then picks one outcome by exception type. The outcome is one of
 * these: a 302 back to the client's redirect URI carrying error, error_description and state; a
 * 302 to the login page; a rendered consent (grant) page; or a localized error page drawn by the
 * branded DetailedErrorRenderer. Messages come from the Spring MessageSource, which falls back to
 * the key itself when no text exists. Failures that go through handleValidationError or
 * doRenderErrorPage are also audited.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AuthRequiredException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.FailedPromptException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ForceAuthException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRedirectUrlException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.OAuth2Exception;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UserGrantRequiredException;
import com.vmware.vidm.accesscontrol.metrics.ExceptionMetricsPublisher;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.response.FailureResponse;
import com.vmware.vidm.accesscontrol.response.GrantRender;
import com.vmware.vidm.accesscontrol.util.LocaleUtil;
import com.vmware.vidm.accesscontrol.util.LoginUrlBuilder;
import com.vmware.vidm.accesscontrol.util.OAuth2FlowUtil;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.RedirectUrlBuilder;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.common.ui.DetailedErrorRenderer;
import com.vmware.vidm.common.ui.model.DetailedErrorData;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.NonceHandler;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Nonnull
@Component
public class AuthorizeResourceExceptionHandler extends AbstractRoutingContextHandler {
    private static final Logger logger = LoggerFactory.getLogger(AuthorizeResourceExceptionHandler.class);
    /**
     * Value of the prompt parameter that allows no login or consent UI; with it, auth failures go
     * back to the client as an error instead of a login redirect.
     */
    private final static String PROMPT_NONE = "none";
    /**
     * Message key for the page shown on a PersistenceException; it is also passed on as the page's
     * error key.
     */
    private static final String GENERAL_LOGIN_ERROR_KEY_NAME = "general.login.error";
    /**
     * Built in the constructor rather than injected, so it carries the domain-inclusion setting
     * read from configuration.
     */
    private LoginUrlBuilder loginUrlBuilder;
    private MessageSource messageSource;
    private ACSResponseHandler acsResponseHandler;
    private AuditService auditService;
    private ExceptionMetricsPublisher exceptionMetricsPublisher;
    private final DetailedErrorRenderer detailedErrorRenderer;

    /**
     * userNameDomainIncluded comes from accesscontrol.loginhint.username.domaininclusion, defaults
     * to false when unset, and is only handed to LoginUrlBuilder.
     */
    @Autowired
    public AuthorizeResourceExceptionHandler(@Qualifier("messageSource") MessageSource messageSource,
                                             ACSResponseHandler acsResponseHandler,
                                             AccessControlUriHelper uriHelper,
                                             AuditService auditService,
                                             ExceptionMetricsPublisher exceptionMetricsPublisher,
                                             @Value("${accesscontrol.loginhint.username.domaininclusion:false}")
                                             boolean userNameDomainIncluded,
                                             @Qualifier("detailed-error-page-with-branding")
                                             DetailedErrorRenderer detailedErrorRenderer) {
        this.messageSource = messageSource;
        loginUrlBuilder = new LoginUrlBuilder(uriHelper, userNameDomainIncluded);
        this.acsResponseHandler = acsResponseHandler;
        this.auditService = auditService;
        this.exceptionMetricsPublisher = exceptionMetricsPublisher;
        this.detailedErrorRenderer = detailedErrorRenderer;
    }

    @Override
    protected void doHandle(final RoutingContext routingContext) {
        // The failure is passed through ExceptionUtils.cleanse before it is inspected; a null
        // result means there is nothing to handle, so the route simply continues.
        Throwable throwable = routingContext.failure();
        throwable = ExceptionUtils.cleanse(throwable);
        if (throwable == null) { // There was no exception
            routingContext.next();
            return;
        }
        logger.debug("Authorize request returned with an error.", throwable);
        // Stored earlier in the route under this key; the branches below read its prompt, redirect
        // URI, state, resource UUID and access-denied flag.
        AuthorizeRequest authorizeRequest = routingContext.get("AuthorizeRequest");
        // Metrics are published for every failure, before the branch that handles it is chosen.
        exceptionMetricsPublisher.publishMetrics(throwable);

        // Only the first matching branch runs, so the order matters. Errors about the client or
        // its redirect URI are shown to the user as a page rather than redirected, as OAuth2 asks.
        if (throwable instanceof OAuth2ClientNotFoundException || throwable instanceof InvalidRedirectUrlException) {
            doRenderErrorPage(authorizeRequest, routingContext, throwable);
        } else if (throwable instanceof UserGrantRequiredException) {
            displayGrantPage(routingContext, authorizeRequest);
        } else if (throwable instanceof InvalidTokenException) {
            doLoginRedirect(routingContext, authorizeRequest, false);
        } else if (throwable instanceof ForceAuthException) {
            handleForceAuthException(routingContext, authorizeRequest);
        } else if (throwable instanceof AuthRequiredException) {
            handleAuthRequiredException(routingContext, authorizeRequest);
        } else if (throwable instanceof AccessDeniedException) {
            handleAccessDeniedException(routingContext, throwable, authorizeRequest);
        } else if (throwable instanceof OAuth2Exception) {
            handleValidationError(routingContext, (OAuth2Exception) throwable, authorizeRequest);
        } else if (throwable instanceof WebApplicationException
                && throwable.getCause() instanceof MultiFormattableRuntimeException) {
            int statusCode = ((WebApplicationException) throwable).getStatusCode();
            handleMultiFormattableRuntimeException(routingContext, throwable, statusCode);
        } else if (throwable instanceof WebApplicationException) {
            int statusCode = ((WebApplicationException) throwable).getStatusCode();
            handleWebApplicationException(routingContext, throwable, statusCode);
        } else if (throwable instanceof PersistenceException) {
            String errorMessage = getMessage(LocaleUtil.getLocale(routingContext),
                    GENERAL_LOGIN_ERROR_KEY_NAME, null);
            doRenderUIErrorPage(routingContext, 500, GENERAL_LOGIN_ERROR_KEY_NAME, errorMessage);
        } else { // Any other error is uncoded and we mark those cases as unhandled and just display a detailed error page.
            logger.warn("Unexpected error: ", throwable);
            doRenderErrorPage(authorizeRequest, routingContext, throwable);
        }
    }


    /**
     * With prompt=none the user may not be shown a login page, so the failure goes back to the
     * client as a FailedPromptException error. Otherwise the login redirect is sent with forceAuth
     * set to true.
     */
    private void handleForceAuthException(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        if (PROMPT_NONE.equals(authorizeRequest.getPrompt())) {
            handleValidationError(routingContext, new FailedPromptException(), authorizeRequest);
        } else {
            doLoginRedirect(routingContext, authorizeRequest, true);
        }
    }

    /**
     * Same prompt=none rule as above; otherwise step-up goes to the plain login redirect without
     * forcing re-authentication.
     */
    private void handleAuthRequiredException(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        if (PROMPT_NONE.equals(authorizeRequest.getPrompt())) {
            handleValidationError(routingContext, new FailedPromptException(), authorizeRequest);
        } else {
            handleStepUpAuth(routingContext, authorizeRequest);
        }
    }

    /**
     * The request's flag decides whether an access denial is reported to the client through its
     * redirect URI or shown to the user as an error page; the redirect path treats the throwable
     * as an OAuth2Exception.
     */
    private void handleAccessDeniedException(RoutingContext routingContext,
                                             Throwable throwable, AuthorizeRequest authorizeRequest) {
        if (authorizeRequest.isReturnFailureResponseOnAccessDenied()) {
            handleValidationError(routingContext, (OAuth2Exception) throwable, authorizeRequest);
        } else {
            doRenderErrorPage(authorizeRequest, routingContext, throwable);
        }
    }

    private void displayGrantPage(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        //Render grant page here.
        renderGrantPage(routingContext, authorizeRequest);
    }

    /**
     * The context is filled first so the scopes, encoded request and nonce are in place when the
     * GrantRender page is rendered.
     */
    private void renderGrantPage(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        populateRoutingContext(routingContext, authorizeRequest);
        acsResponseHandler.doRender(routingContext, new GrantRender());
    }

    private void populateRoutingContext(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        routingContext.put("scopes", authorizeRequest.getScope());
        // The whole request is serialized to JSON and Base64-encoded, so the grant page receives
        // it as a single text value.
        String requestData = Base64Utils.encode(Json.encode(authorizeRequest));
        routingContext.put("authorizeRequestStr", requestData);
        // A nonce set earlier in the route is kept; a new one is generated only when it is missing
        // or blank.
        if (StringUtils.isBlank(routingContext.get("uiNonce"))) {
            log.debug("No nonce set for grant page, creating one.");
            routingContext.put("uiNonce", NonceHandler.generateNonce());
        }
    }

    private void handleStepUpAuth(RoutingContext routingContext, AuthorizeRequest authorizeRequest) {
        //Redirect to the login page now.
        doLoginRedirect(routingContext, authorizeRequest, false);
    }

    /**
     * LoginUrlBuilder builds the login URL with the authorize request as its destination; callers
     * pass true for forceAuth only on ForceAuthException.
     */
    private void doLoginRedirect(RoutingContext routingContext, AuthorizeRequest authorizeRequest, Boolean forceAuth) {
        String loginUrlWithDest = loginUrlBuilder.getLoginUrlWithDestinationUrl(routingContext, authorizeRequest, forceAuth);
        doRedirect(routingContext, loginUrlWithDest);
    }


    private void handleValidationError(RoutingContext routingContext,
                                       OAuth2Exception exception,
                                       AuthorizeRequest authorizeRequest) {
        OAuth2Exception.OAuth2ErrorType error = exception.getOAuth2ErrorType();
        // The description is looked up in Locale.US, not the request's locale, and falls back to
        // the key when no message exists; for example, a missing key "x.y" yields "x.y".
        String errorDescription =
                getMessage(Locale.US, exception.getKey(), exception.getParametersAsStringArray());
        // A null message becomes empty so URLEncoder.encode below always receives a string.
        errorDescription = errorDescription != null ? errorDescription : "";

        // The failure is audited only after the URL is built. If building fails with an
        // IOException, doRenderErrorPage audits instead, so each path audits once.
        try {
            String redirectUri = buildFailureResponseUrl(authorizeRequest, error, errorDescription);
            auditFailure(authorizeRequest);
            doRedirect(routingContext, redirectUri);
        } catch (IOException e) {
            doRenderErrorPage(authorizeRequest, routingContext, e);
        }
    }

    /**
     * The audit text depends on whether the request targets a resource: with a resource UUID it is
     * logged as an OIDC app launch failure. Callers ignore the returned future.
     */
    private CompletableFuture<Optional<Action>>
            auditFailure(AuthorizeRequest authorizeRequest) {
        if(authorizeRequest.getResourceUuid() != null) {
            return auditService.auditAuthorizeFailure(authorizeRequest, "OIDC app launch failed.");
        }
        return auditService.auditAuthorizeFailure(authorizeRequest, "OAuth2 authorization request failed.");
    }

    private String buildFailureResponseUrl(AuthorizeRequest authorizeRequest, OAuth2Exception.OAuth2ErrorType error, String errorDescription) throws IOException {
        // The builder starts from the request's redirect URI and flow type; the OAuth2 error code,
        // description and state are then added as parameters.
        RedirectUrlBuilder redirectUrlBuilder = RedirectUrlBuilder
                .aRedirectUriBuilder(authorizeRequest.getRedirectUri(), authorizeRequest.getFlowType());
        redirectUrlBuilder.addQueryParam("error", error.getValue());

        // The description is URL-encoded as UTF-8 first; for example, "Access denied" becomes
        // "Access+denied".
        redirectUrlBuilder.addQueryParam("error_description", URLEncoder.encode(errorDescription, "UTF-8"));
        // OAuth2 requires the client's state to be returned as it was sent, so it is decoded from
        // the form stored on the request.
        String state = OAuth2FlowUtil.getDecodedString(authorizeRequest.getEncodedState());
        redirectUrlBuilder.addQueryParam("state", state);
        return redirectUrlBuilder.build();
    }

    private void doRedirect(final RoutingContext routingContext, final String redirectUrl) {
        logger.debug("Redirecting to {}", redirectUrl);
        // Sends a 302 with the Location header and ends the response, so no later handler may
        // write to it.
        routingContext.response().setStatusCode(Response.Status.FOUND.getStatusCode()).putHeader("Location", redirectUrl).end();
    }

    @VisibleForTesting
    protected void doRenderErrorPage(AuthorizeRequest authorizeRequest,
                                     final RoutingContext routingContext, Throwable throwable) {
        // The status comes from OAuth2Util's mapping of the exception, with 400 Bad Request passed
        // as the fallback.
        final int status = OAuth2Util.mapExceptionToErrorStatus(throwable, Response.Status.BAD_REQUEST);
        String errorKey;
        String errorMessage;
        // Formattable exceptions supply a message key plus parameters. Any other throwable's
        // message is used as the key, and because getMessage falls back to the key, an unmatched
        // message is shown as it is.
        if (throwable instanceof Formattable) {
            Formattable exception = (Formattable) throwable;
            errorKey = exception.getKey();
            errorMessage = getMessage(LocaleUtil.getLocale(routingContext),
                    errorKey, exception.getParametersAsStringArray());
        } else {
            errorKey = throwable.getMessage();
            errorMessage = getMessage(LocaleUtil.getLocale(routingContext),
                    throwable.getMessage(), null);
        }
        // The status is set on the response before auditing and rendering.
        routingContext.response().setStatusCode(status);
        auditFailure(authorizeRequest);
        doRenderUIErrorPage(routingContext, status, errorKey, errorMessage);
    }

    private void handleWebApplicationException(final RoutingContext routingContext,
                                               Throwable throwable, int statusCode) {
        // Unlike the other error paths, this one renders through ACSResponseHandler as a
        // FailureResponse, using the exception's own status code and its message for both
        // arguments.
        routingContext.response().setStatusCode(statusCode);
        acsResponseHandler.doRender(routingContext, new FailureResponse(throwable.getMessage(), throwable.getMessage()));
    }

    private void handleMultiFormattableRuntimeException(final RoutingContext routingContext,
                                                                Throwable throwable, int statusCode) {
        routingContext.response().setStatusCode(statusCode);
        MultiFormattableRuntimeException multiFormattableRuntimeException = (MultiFormattableRuntimeException) throwable.getCause();
        // Only the first Formattable of the cause is shown; when it is null, the page gets a null
        // key and message.
        Formattable errorObject = multiFormattableRuntimeException.getFormattables().get(0);
        String errorMessage = null;
        String errorKey = null;
        if (errorObject != null) {
            final String REPLACE_NULL_WITH_EMPTY_STRING = "";
            // Null parameters and the literal string "null" become empty so they don't appear in
            // the text; for example, ["alice", null, "null"] becomes ["alice", "", ""].
            String[] nonNullParameters = Arrays
                    .stream(errorObject.getParametersAsStringArray())
                    .map(v -> (v != null && !"null".equals(v)) ? v : REPLACE_NULL_WITH_EMPTY_STRING)
                    .toArray(String[]::new);
            errorKey = errorObject.getKey();
            errorMessage = getMessage(LocaleUtil.getLocale(routingContext),
                    errorKey, nonNullParameters);
        }
        doRenderUIErrorPage(routingContext, statusCode, errorKey, errorMessage);
    }

    private String getMessage(Locale locale, String key, @Nullable Object[] params) {
        // The key is the default message, so a missing translation returns the key instead of
        // throwing; params may be null when the message has no placeholders.
        return messageSource.getMessage(key, params, key, locale);
    }

    private void doRenderUIErrorPage(final RoutingContext context, int status,
                          String errorKey, String errorMessage) {
        // Status, message and key travel together in one DetailedErrorData to the branded
        // renderer.
        detailedErrorRenderer.render(context, new DetailedErrorData(status, errorMessage, errorKey));
    }
}
