package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common interface sync exception handler
 */
public interface SyncExceptionHandler {


    /**
     * Logs the exception and rethrows the cleansed exception if it is a DirectorySyncFailureException,
     * otherwise wraps it in a new DirectorySyncFailureException
     *
     * @param e The root exception for sync
     */
    default void handleExceptions(final RuntimeException e) throws DirectorySyncFailureException {
        final Logger logger = LoggerFactory.getLogger(SyncExceptionHandler.class);

        logger.error("Unexpected error occurred while doing sync", e);
        // The full exception is logged before cleansing. A cleansed DirectorySyncFailureException
        // is rethrown as is; anything else is wrapped with the original exception as cause. This
        // method never returns normally.
        final Throwable directorySyncFailureException = ExceptionUtils.cleanseTop(e);

        if (directorySyncFailureException instanceof DirectorySyncFailureException) {
            throw (DirectorySyncFailureException) directorySyncFailureException;
        }
        throw new DirectorySyncFailureException(e.getMessage(), e);
    }
}
