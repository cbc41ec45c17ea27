/*
 * Turns two Spring-injected timeout properties from text into milliseconds. The read timeout is
 * given in minutes and the connection timeout in seconds, defaulting to "10" and "5" when the
 * property is not set. If a value is blank or not a valid int, the getter returns the matching
 * DirectoryQueryConstants default instead. Only an unparsable value is logged, while a blank one
 * falls back silently.
 */
package com.vmware.vidm.dirsynclib.datastore.configuration;

import com.vmware.vidm.dirsynclib.datastore.constants.DirectoryQueryConstants;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Endpoint configuration information.
 */
@Component
public class DirectoryQueryConfiguration {
    private static final Logger logger =
            LoggerFactory.getLogger(DirectoryQueryConfiguration.class);

    /**
     * Query read timeout.
     */
    @Value("${directory.query.read.timeout.minutes:10}")
    String directoryQueryReadTimeoutInMinutes;

    /**
     * Connection Timeout.
     */
    @Value("${directory.query.conn.timeout.seconds:5}")
    String directoryConnectionTimeoutInSeconds;

    /**
     * Example: the default "10" becomes 10 × 60,000 = 600,000 ms, while a value such as "abc" or
     * "1.5" makes parseInt throw and the constant is returned.
     */
    public long getDirectoryQueryReadTimeoutInMilliseconds() {
        try {
            if (StringUtils.isNotBlank(directoryQueryReadTimeoutInMinutes)) {
                // isNotBlank lets padded text such as " 10" through, but parseInt rejects it, so
                // that case also falls back to the default.
                return TimeUnit.MINUTES.toMillis(Integer.parseInt(directoryQueryReadTimeoutInMinutes));
            }
        } catch (final NumberFormatException nfe) {
            logger.info("Using the default configuration for read timeout {}",
                    DirectoryQueryConstants.DEFAULT_DIRECTORY_READ_TIMEOUT);
        }
        return DirectoryQueryConstants.DEFAULT_DIRECTORY_READ_TIMEOUT;
    }

    /**
     * Example: the default "5" becomes 5 × 1,000 = 5,000 ms, and a blank value returns
     * DEFAULT_DIRECTORY_CONN_TIMEOUT without logging.
     */
    public long getDirectoryConnTimeoutInMilliseconds() {
        try {
            if (StringUtils.isNotBlank(directoryConnectionTimeoutInSeconds)) {
                // Fractional or padded text fails parseInt and is caught below, falling back to
                // the default.
                return TimeUnit.SECONDS.toMillis(Integer.parseInt(directoryConnectionTimeoutInSeconds));
            }
        } catch (final NumberFormatException nfe) {
            logger.info("Using the default configuration for connection timeout {}",
                    DirectoryQueryConstants.DEFAULT_DIRECTORY_CONN_TIMEOUT);
        }
        return DirectoryQueryConstants.DEFAULT_DIRECTORY_CONN_TIMEOUT;
    }
}
