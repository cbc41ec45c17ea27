/*
 * Turns a thrown exception into an optional HTTP error. Each converter holds one exception class,
 * a SCIM error type and a status. For a matching throwable, apply returns a
 * WebApplicationException that wraps a ScimException built from those values; for any other
 * throwable it returns an empty Optional.
 */
package com.vmware.vidm.usergroup.resource.scim2;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.function.Function;

/**
 * Converts exceptions of a given type into a SCIM error wrapped in a WebApplicationException.
 */
public class ScimExceptionConverter implements
                                    Function<Throwable, Optional<WebApplicationException>> {
    private final Class<? extends Throwable> type;
    private final String scimType;
    private final Response.Status statusCode;

    public ScimExceptionConverter(Class<? extends Throwable> type,
                                  final String scimType,
                                  final Response.Status statusCode) {
        this.type = type;
        this.scimType = scimType;
        this.statusCode = statusCode;
    }

    @Override
    public Optional<WebApplicationException> apply(Throwable throwable) {
        // Matching uses isAssignableFrom, so subclasses also convert: a converter set up for
        // RuntimeException accepts an IllegalArgumentException. A null throwable fails at
        // getClass.
        return Optional.ofNullable(type.isAssignableFrom(throwable.getClass())
                ? new WebApplicationException(statusCode,
                createScimException(throwable, scimType, statusCode))
                : null);
    }

    private ScimException createScimException(final Throwable throwable,
                                              final String scimType,
                                              final Response.Status statusCode) {
        // The detail argument is null and the original throwable becomes the cause, so the
        // caller's stack is kept; the SCIM type is also set directly on the error object.
        ScimException exception = new ScimException(statusCode.getStatusCode(), scimType, null,
                throwable);
        exception.getScimError().setScimType(scimType);
        return exception;
    }
}
