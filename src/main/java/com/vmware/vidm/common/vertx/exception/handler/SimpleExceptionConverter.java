/*
 * Produces a single generic error whose code is always unknown.error and whose message is the
 * throwable's localized message; the requested locale is ignored.
 */
package com.vmware.vidm.common.vertx.exception.handler;

import com.vmware.vidm.common.media.Error;
import com.vmware.vidm.common.media.Errors;

import java.util.Locale;

public class SimpleExceptionConverter implements ExceptionConverter {

    public static final String DEFAULT_ERROR_CODE = "unknown.error";

    @Override
    public Errors toMedia(Throwable throwable, Locale locale) {
        // A throwable without a message gives an error with a null message text.
        return new Errors(new Error(DEFAULT_ERROR_CODE, throwable.getLocalizedMessage()));
    }
}
