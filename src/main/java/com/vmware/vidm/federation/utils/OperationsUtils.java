/*
 * Logs a failed call to another service and rethrows the cause as a CompletionException.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;

import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationsUtils {
    private static final Logger log = LoggerFactory.getLogger(OperationsUtils.class);

    private OperationsUtils() {}

    /**
     * Never returns normally; the generic return type only lets a call stand where a value is
     * expected. The cause is first passed through ExceptionUtils.cleanseTop, and for
     * HttpServerException the response body is read as a String and logged. The trailing exception
     * argument, having no placeholder, is logged by SLF4J with its stack trace.
     */
    public static <T> T handleUnexpectedCommunicationException(String service, Throwable cause) {
        final Throwable cleansedCause = ExceptionUtils.cleanseTop(cause);
        if (cleansedCause instanceof HttpServerException) {
            final String responseBody =
                    ((HttpServerException) cleansedCause).getResponse().deserialize(String.class);
            log.error("Unknown error while trying to communicate with {} service. Response body: {}",
                    service, responseBody, cleansedCause);
        } else {
            log.error("Unknown error while trying to communicate with {} service", service, cleansedCause);
        }
        throw new CompletionException(cleansedCause);
    }

}
