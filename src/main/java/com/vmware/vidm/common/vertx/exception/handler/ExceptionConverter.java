package com.vmware.vidm.common.vertx.exception.handler;

import com.vmware.vidm.common.media.Errors;

import java.util.Locale;

/**
 * Supports converting an exception to a Media object. This will be rendered as
 * error content in the response. Note that this is is used when ExceptionHandler receives an exception.
 */
public interface ExceptionConverter {

    /**
     * Converts a Throwable into an Errors media object. Will be rendered with error codes and messages in responses.
     *
     * @param throwable
     *            source exception or error
     * @param resolvedLocale
     *            locale to be used when generating messages in the errors.
     * @return
     *         Errors object with parsed errors.
     */
    public Errors toMedia(Throwable throwable, Locale resolvedLocale);
}
