/*
 * Logs an unexpected failure while talking to a named service, then rethrows it as a
 * ServiceCommunicationException. The cause is unwrapped with ExceptionUtils.cleanseTop before
 * logging.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.usergroup.model.exceptions.ServiceCommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionLoggingUtils {

    private static final Logger log = LoggerFactory.getLogger(ExceptionLoggingUtils.class);

    public static <T> T handleUnexpectedCommunicationException(String service, Throwable cause) {
        final Throwable cleansedCause = ExceptionUtils.cleanseTop(cause);
        if (cleansedCause instanceof HttpServerException) {
            // For HTTP server errors, the response body is also read as a String and included in
            // the log.
            String responseBody = ((HttpServerException)cleansedCause).getResponse().deserialize(String.class);
            log.error("Unknown error while trying to communicate with {} service. Response body: {}",
                      service, responseBody, cleansedCause);
        } else {
            log.error("Unknown error while trying to communicate with {} service", service, cleansedCause);
        }
        // The method never returns normally; the type parameter T only lets it be called where a
        // value is expected.
        throw new ServiceCommunicationException(cleansedCause);
    }

    private ExceptionLoggingUtils() {}
}
