/*
 * Turns a failed token request into an HTTP reply. doHandle takes the routing context's failure,
 * cleanses it and publishes metrics for it. It then does one of three things: sends a 307 redirect
 * for an unknown authorization code, sends a bare 503 for a token revocation failure, or sends a
 * JSON OAuth2 error body. The description in that body is looked up through the message source in
 * the request's locale, and the status comes from OAuth2Util with a default chosen by each branch.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.TokenRevocationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidCodeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.OAuth2Exception;
import com.vmware.vidm.accesscontrol.metrics.ExceptionMetricsPublisher;
import com.vmware.vidm.accesscontrol.util.LocaleUtil;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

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
public class TokenResourceExceptionHandler extends AbstractRoutingContextHandler {

    private static final Logger logger = LoggerFactory.getLogger(TokenResourceExceptionHandler.class);


    @VisibleForTesting
    protected static final String UNKNOWN_ERROR_MESSAGE_KEY = "unknown.error";

    /**
     * Routing context key; when its value is non-blank, an InvalidCodeException gets the JSON
     * error body instead of the fallback redirect.
     */
    @VisibleForTesting
    static final String PROCESSED = "processed";

    private MessageSource messageSource;

    /**
     * Defaults to true when the property is absent; set to false, an invalid code is answered like
     * any other OAuth2Exception.
     */
    @Value("${accesscontrol.authcode.unknown.fallback:true}")
    @VisibleForTesting
    boolean unknownAuthCodeFallback;

    private AccessControlUriHelper uriHelper;

    private ExceptionMetricsPublisher exceptionMetricsPublisher;

    /**
     * Content type sent with every JSON error body; the redirect and the 503 reply carry no body.
     */
    @VisibleForTesting
    protected static final String APPLICATION_JSON_CHARSET = "application/json; charset=UTF-8";

    @Autowired
    public TokenResourceExceptionHandler(
        @Qualifier("messageSource") MessageSource messageSource,
        AccessControlUriHelper uriHelper,
        ExceptionMetricsPublisher exceptionMetricsPublisher
        ) {
        this.messageSource = messageSource;
        this.uriHelper = uriHelper;
        this.exceptionMetricsPublisher = exceptionMetricsPublisher;
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {
        Throwable throwable = routingContext.failure();
        throwable = ExceptionUtils.cleanse(throwable);
        // A null result leaves nothing for this handler to describe, so the next failure handler
        // answers the request and the return prevents a second response.
        if (throwable == null) {
            //call other failure handlers to take care about the exception itself
            routingContext.next();
            return;
        }
        logger.debug("Token request encountered an error.", throwable);
        // Runs before any branch, so the redirect and 503 cases are counted too.
        exceptionMetricsPublisher.publishMetrics(throwable);
        // Checked ahead of the type branches below, so a matching invalid code with the fallback
        // on never gets a JSON body.
        if (throwable instanceof InvalidCodeException
            && unknownAuthCodeFallback && StringUtils.isBlank(routingContext.get(PROCESSED))) {
            handleAuthCodeConsumptionRedirection(routingContext);
            return;
        }

        OAuth2TokenErrorResponse errorResponse;
        int errorStatus;

        if (throwable instanceof OAuth2Exception) {
            OAuth2Exception exception = (OAuth2Exception)throwable;
            // The exception message is used as the message key, and its parameters fill that
            // message's placeholders.
            String errorDescription = localize(routingContext,
                exception.getMessage(), exception.getParametersAsStringArray());
            errorResponse = new OAuth2TokenErrorResponse(exception.getOAuth2ErrorType().getValue(), errorDescription);
            // The status is derived from the exception, with 400 used as the default.
            errorStatus = OAuth2Util.mapExceptionToErrorStatus(throwable, Response.Status.BAD_REQUEST);
        } else if (throwable instanceof TokenRevocationException) {
            // A revocation failure gets only the status code, with no body and no content type.
            routingContext.response().setStatusCode(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()).end();
            return;
        } else if (throwable instanceof WebApplicationException) {
            WebApplicationException exception = (WebApplicationException)throwable;
            // Only the key of the first formattable is localized. Its parameters are not passed to
            // the message lookup.
            // A binding failure (such as a blank tenant) carries a plain cause: its message is used.
            String errorDescription = exception.getCause() instanceof MultiFormattableRuntimeException runtimeException
                ? localize(routingContext, runtimeException.getFormattables().get(0).getKey())
                : localize(routingContext, String.valueOf(exception.getCause() == null ? exception.getMessage() : exception.getCause().getMessage()));
            // The error type is always invalid_request here, whatever the cause was.
            errorResponse = new OAuth2TokenErrorResponse(OAuth2Exception.OAuth2ErrorType.INVALID_REQUEST.getValue(),
                errorDescription);
            errorStatus = OAuth2Util.mapExceptionToErrorStatus(throwable, Response.Status.BAD_REQUEST);
        } else {
            // Only failures of an unrecognized type are logged above debug level.
            logger.warn("Unexpected error:", throwable);
            String errorDescription = localize(routingContext, throwable.getMessage());
            errorResponse = new OAuth2TokenErrorResponse(OAuth2Exception.OAuth2ErrorType.SERVER_ERROR.getValue(),
                errorDescription);
            // Unrecognized failures default to 500 instead of 400.
            errorStatus = OAuth2Util.mapExceptionToErrorStatus(throwable, Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Each branch that reaches here has set both errorResponse and errorStatus, and the body
        // is the Vert.x JSON encoding of errorResponse.
        routingContext.response()
            .setStatusCode(errorStatus)
            .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_CHARSET)
            .end(Json.encodeToBuffer(errorResponse));
    }

    /**
     * Sends the client to a fallback URL built by uriHelper from the request; 307 tells the client
     * to repeat the same method at the Location.
     */
    private void handleAuthCodeConsumptionRedirection(RoutingContext routingContext) {
        String redirectUrl = uriHelper.getUnknownAuthCodeFallbackUrl(routingContext);
        logger.debug("Redirecting to {}", redirectUrl);
        routingContext.response()
            .setStatusCode(Response.Status.TEMPORARY_REDIRECT.getStatusCode())
            .putHeader("Location", redirectUrl)
            .end();
    }

    /**
     * The key doubles as the default message, so a raw exception message with no matching key
     * comes back unchanged; for example, a cause message "Tenant is blank" with no such key is
     * sent as "Tenant is blank".
     */
    private String localize(RoutingContext routingContext, String key, Object... params) {
        return messageSource.getMessage(key, params, key, LocaleUtil.getLocale(routingContext));
    }

}
