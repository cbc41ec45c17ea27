/*
 * Turns a response into the most specific HttpServerException subclass for its status code. The
 * code is looked up through the Jakarta Status enum, and each mapped constant selects one
 * subclass. Codes the enum does not define, and defined ones with no case, fall back to the base
 * class. Both 301 and 302 yield ScMovedTemporarilyException, so callers read the redirect target
 * the same way for either.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Response;

import jakarta.ws.rs.core.Response.Status;

public class HttpServerExceptionFactory {
    
    /**
     * Holds only static factory methods, so no instances are made.
     */
    private HttpServerExceptionFactory() {
        
    }
    
    /**
     * Same as the two-argument form with a null cause.
     */
    public static HttpServerException aHttpServerException(Response response) {
        return aHttpServerException(response, null);
    }
    
    public static HttpServerException aHttpServerException(Response response, Throwable cause) {
        // The response must be non-null, since its status is read before anything else.
        int statusCode = response.getStatus();
        Status status = Status.fromStatusCode(statusCode);
        // fromStatusCode returns null for a code outside the enum, such as 599, which then gets
        // the base class.
        if (status == null) {
            return new HttpServerException(response, cause);
        }
        
        switch (status) {
        case BAD_REQUEST:
            return new ScBadRequestException(response, cause);
        case UNAUTHORIZED:
            return new ScUnauthorizedException(response, cause);
        case FORBIDDEN:
            return new ScForbiddenException(response, cause);
        case NOT_FOUND:
            return new ScNotFoundException(response, cause);
        case METHOD_NOT_ALLOWED:
            return new ScMethodNotAllowedException(response, cause);
        case CONFLICT:
            return new ScConflictException(response, cause);
        case NOT_MODIFIED:
            return new ScNotModifiedException(response, cause);
        case NO_CONTENT:
            return new ScNoContentException(response, cause);
        case MOVED_PERMANENTLY:
        case FOUND:
            return new ScMovedTemporarilyException(response, cause);
        case SERVICE_UNAVAILABLE:
            return new ScServiceNotAvailableException(response, cause);
        case INTERNAL_SERVER_ERROR:
            return new ScInternalServerErrorException(response, cause);
        case UNSUPPORTED_MEDIA_TYPE:
            return new ScUnsupportedMediaTypeException(response, cause);
        case REQUEST_ENTITY_TOO_LARGE:
            return new ScRequestEntityTooLargeException(response, cause);
        // Statuses the enum defines but no case maps, such as 429 TOO_MANY_REQUESTS, also get the
        // base class.
        default:
            return new HttpServerException(response, cause);
        }
    }
}
