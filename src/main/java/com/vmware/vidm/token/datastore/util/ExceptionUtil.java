/*
 * Turns a persistence-layer failure into a runtime exception after first cleansing it with
 * ExceptionUtils. A Spring optimistic-locking failure becomes a JPA OptimisticLockException and is
 * logged as a warning. Persistence and formattable exceptions pass through unchanged, and any
 * other failure is wrapped in a JPA PersistenceException; both of these paths log at error level.
 */
package com.vmware.vidm.token.datastore.util;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.persistence.OptimisticLockException;
import jakarta.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public class ExceptionUtil {

    private static final Logger log = LoggerFactory.getLogger(ExceptionUtil.class);

    private ExceptionUtil() {
    }

    /**
     * Never returns normally, because convert's result is always thrown. The free type parameter
     * lets a call stand where a value of any type is expected.
     */
    public static <U> U convertAndThrow(Throwable failure) {
        throw convert(ExceptionUtils.cleanseTop(failure));
    }

    public static RuntimeException convert(Throwable failure) {
        var cleansedException = ExceptionUtils.cleanseTop(failure);

        if (cleansedException instanceof ObjectOptimisticLockingFailureException) {
            log.warn("Optimistic lock exception.", cleansedException);
            return new OptimisticLockException(cleansedException);
        } else {
            log.error("Unexpected exception", cleansedException);

            if (cleansedException instanceof PersistenceException ||
                    cleansedException instanceof FormattableRuntimeException ||
                    cleansedException instanceof MultiFormattableRuntimeException) {

                // This guard keeps the cast safe: a matching throwable that is not a
                // RuntimeException is wrapped rather than cast.
                if (cleansedException instanceof RuntimeException) {
                    return (RuntimeException) cleansedException;
                } else {
                    return new RuntimeException(cleansedException);
                }
            }

            return new PersistenceException(cleansedException);
        }
    }
}
