/*
 * Base class for the datastore services that maps persistence failures to the application's
 * exception types and logs each one. Subclasses pass convertAndThrow to
 * CompletableFuture.exceptionally, so a failure in a chain is converted and rethrown rather than
 * recovered from. Optimistic-lock failures are logged at warn level and every other failure at
 * error level.
 */
package com.vmware.vidm.federation.datastore.services;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;

import jakarta.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public abstract class AbstractRdsDataService {

    private static final Logger log = LoggerFactory.getLogger(AbstractRdsDataService.class);

    /**
     * Never returns, because it always throws. The otherwise unused type parameter lets it serve
     * as the exceptionally function for a future of any result type.
     */
    protected <T> T convertAndThrow(final Throwable failure) {
        throw convert(ExceptionUtils.cleanseTop(failure));
    }

    protected RuntimeException convert(final Throwable failure) {
        final Throwable cleansedException = ExceptionUtils.cleanseTop(failure);
        // Both the JPA and the Spring optimistic-lock exceptions map to a single
        // OptimisticLockingException that wraps the cleansed cause.
        if (cleansedException instanceof OptimisticLockException || cleansedException instanceof ObjectOptimisticLockingFailureException) {
            log.warn("Optimistic lock exception:", cleansedException);
            return new OptimisticLockingException(cleansedException);
        } else {
            // unknown persistence exception
            log.error("Unexpected exception", cleansedException);
            // Failures that already have one of these application types are returned unchanged.
            // Anything else, such as an IllegalArgumentException, is wrapped in a
            // PersistenceException.
            if (cleansedException instanceof PersistenceException || cleansedException instanceof FormattableRuntimeException || cleansedException instanceof MultiFormattableRuntimeException) {
                return (RuntimeException) cleansedException;
            } else {
                return new PersistenceException(cleansedException);
            }
        }
    }
}
