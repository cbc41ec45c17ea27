/*
 * Logs a directory failure, treating a SizeExceedsException as an expected case: it writes only
 * the given warning text, without a stack trace, while any other failure is logged at error level
 * with its throwable.
 */
package com.vmware.vidm.dirsynclib.utils;

import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectoryExceptionLoggingUtils {

    private DirectoryExceptionLoggingUtils() {
    }

    private static final Logger log = LoggerFactory.getLogger(DirectoryExceptionLoggingUtils.class);

    public static void logDirectoryException(Throwable failure, String errorMessage, String sizeExceedsWarningMessage) {
        if (failure instanceof SizeExceedsException) {
            log.warn(sizeExceedsWarningMessage);
            return;
        }
        log.error(errorMessage, failure);
    }
}
