/*
 * Turns a failed Vert.x request into a SCIM error response and logs it. When the failure's cause
 * is a ScimException, that exception's own ErrorResponse, status and SCIM type are reused.
 * Otherwise the failure is handled as a WebApplicationException, with anything else wrapped as a
 * 500, and a 400 is typed invalidValue or invalidSyntax. In both paths sendErrorResponse fills the
 * detail with messages localized through the ExceptionConverter (via toErrorMessage), logs the
 * outcome, and writes the body as application/scim+json. doHandle then logs once more by status.
 */
package com.vmware.vidm.accesscontrol;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.exception.handler.ExceptionConverter;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.usergroup.model.exceptions.scim.FailedToDecodeScimRequestException;
import com.vmware.vidm.usergroup.resource.scim2.InvalidPathOrFilterException;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimExceptionHandler extends AbstractRoutingContextHandler {

    private static final Logger logger = LoggerFactory.getLogger(ScimExceptionHandler.class);

    /**
     * Turns a throwable and locale into localized Errors; only toErrorMessage calls it.
     */
    private final ExceptionConverter converter;

    public ScimExceptionHandler(ExceptionConverter converter){
        this.converter = converter;
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {
        Throwable failure = routingContext.failure();

        int status;
        ErrorResponse errorResponse;
        // With no failure on the context, control passes to the next handler and nothing is
        // written or logged.
        if(failure == null) {
            routingContext.next();
            return;
        } else if(!(failure.getCause() instanceof ScimException)) {

            // A failure that is not already a WebApplicationException is wrapped as a 500 that
            // keeps the original as its cause, so the status read and the later getCause()
            // unwrapping work the same for every failure.
            if(!(failure instanceof WebApplicationException)) {
                failure = new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, failure);
            }

            status = ((WebApplicationException) failure).getStatusCode();

            String scimErrorType = null;
            // A 400 is typed invalidValue only when its cause is a formattable exception whose
            // messages the converter can render. Any other 400 cause is swapped for a generic
            // decode failure and typed invalidSyntax. Statuses other than 400 leave the SCIM type
            // null.
            if(status == Response.Status.BAD_REQUEST.getStatusCode()){
                scimErrorType = "invalidValue";
                if(!(failure.getCause() instanceof FormattableRuntimeException ||
                        failure.getCause() instanceof MultiFormattableRuntimeException)) {
                    failure = new WebApplicationException(Response.Status.BAD_REQUEST,
                            FailedToDecodeScimRequestException.withInvalidScimRequestException());
                    scimErrorType = "invalidSyntax";
                }
            }

            errorResponse = new ErrorResponse(status);
            errorResponse.setScimType(scimErrorType);
            sendErrorResponse(routingContext, errorResponse, status, failure);
        } else {

            // The ScimException already carries a complete SCIM error, so its status and type are
            // kept. The exception itself is passed on, which means its own cause supplies the
            // detail text.
            ScimException exception = (ScimException) failure.getCause();
            errorResponse = exception.getScimError();

            status = errorResponse.getStatus();

            sendErrorResponse(routingContext, errorResponse, errorResponse.getStatus(), exception);
        }

        // Status is the one actually sent by either branch. At 500 and above the full stack trace
        // is logged. Below that only the detail is logged, Java-escaped so that the newlines added
        // by toStringMessage stay on one log line; for example "Errors:\nbad\n" is logged as
        // "Errors:\\nbad\\n".
        if (status >= 500) {
            logger.error("Unexpected error in SCIM API", failure);
        } else {
            final String cause = StringEscapeUtils.escapeJava(errorResponse.getDetail());
            logger.warn("SCIM call resulted in failure with status {} with error: {}", status, cause);
        }
    }

    /**
     * Converts Exception into Errors with localized error message
     */
    protected Errors toErrorMessage(@Nullable final Throwable throwable) {

        // Uses the locale of the current request context, falling back to Locale.US when there is
        // no context or it has no locale.
        final Locale locale = Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getLocale)
                .orElse(Locale.US);

        // A null throwable is handed to the converter as is, with no unwrapping.
        if (throwable == null) {
            return converter.toMedia(throwable, locale);
        }

        // A validation failure is rebuilt as a single MultiFormattableRuntimeException that holds
        // every constraint violation of the cause, and that exception is converted in place of the
        // original.
        if (throwable.getCause() instanceof ConstraintViolationException) {
            final MultiFormattableRuntimeException multiException = new MultiFormattableRuntimeException()
                    .withConstraintViolations(((ConstraintViolationException) throwable.getCause()).getConstraintViolations());

            return converter.toMedia(multiException, locale);
        }

        // These two wrapper types are unwrapped one more level. Because sendErrorResponse already
        // passes failure.getCause(), a failure whose cause is a WebApplicationException wrapping X
        // ends up converting X.
        if (throwable instanceof WebApplicationException || throwable instanceof InvalidPathOrFilterException) {
            return converter.toMedia(throwable.getCause(), locale);
        }

        return converter.toMedia(throwable, locale);
    }

    /**
     * The detail is rebuilt from the failure's cause and overwrites any detail a ScimException's
     * error already had. It is set before logging so the log shows the final text, and the
     * response is ended here.
     */
    private void sendErrorResponse(RoutingContext routingContext, ErrorResponse errorResponse, int status, Throwable failure) {
        Errors errors = toErrorMessage(failure.getCause());
        errorResponse.setDetail(toStringMessage(errors.getErrors()));

        logScimErrorResponse(routingContext.request().path(), errorResponse, status, failure);

        com.vmware.vidm.common.vertx.Response.create()
                .status(status)
                .header("Content-Type", "application/scim+json")
                .data(Json.encode(errorResponse))
                .end(routingContext);
    }

    /**
     * Logs a SCIM error response.
     * Internal server errors are logged as errors, while other failures are logged at info level
     * with stack trace in debug
     *
     * @param requestPath the SCIM request path
     * @param errorResponse the error object to be logged
     * @param status the status of the response
     * @param error the error encountered during the SCIM request
     */
    private void logScimErrorResponse(String requestPath, ErrorResponse errorResponse, int status, Throwable error) {
        // Only exactly 500 is logged at error level. Every other status, including other 5xx
        // codes, is logged at info, with the stack trace only at debug.
        if (status == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
            log.error("Unexpected failures when processing SCIM request on path: {}", requestPath, error);
            return;
        }

        log.info("SCIM request failed on path {}, status code: {}, with type: {}, detail: {},",
                requestPath, status, errorResponse.getScimType(), errorResponse.getDetail());
        log.debug("Cause of error: ", error);
    }

    /**
     * Writes an "Errors:" header and then one line per message. For example, messages "a" and "b"
     * give "Errors:\na\nb\n", and an empty list gives just "Errors:\n".
     */
    private String toStringMessage(List<com.vmware.vidm.common.media.Error> errors) {
        StringBuilder sb = new StringBuilder();
        sb.append("Errors:").append("\n");

        for (com.vmware.vidm.common.media.Error error : errors) {
            sb.append(error.getMessage()).append("\n");
        }

        return sb.toString();
    }
}
