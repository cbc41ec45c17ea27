/*
 * Searches an exception's cause chain for a given exception type. findCause starts at the given
 * throwable, follows getCause links and returns the first throwable whose class is the target or a
 * subclass of it, or null at the end of the chain. The two boolean helpers are built on findCause,
 * and the class keeps no state.
 */
package com.vmware.vidm.dirsynclib.datastore.exceptions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for exception processing.
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static <T extends Throwable> @Nullable T findCause(@NonNull Throwable originalException,
            @NonNull Class<T> targetCauseClass) {

        Throwable cause = originalException;
        while (cause != null) {
            if (targetCauseClass.isAssignableFrom(cause.getClass())) {
                return (T) cause;
            }
            Throwable parent = cause.getCause();
            // Stops the walk when a throwable reports itself as its own cause; otherwise the loop
            // would keep visiting the same object.
            cause = cause.equals(parent) ? null : parent;
        }

        return null;
    }

    public static boolean isCausedByExceptionPresent(@NonNull Throwable originalException,
            @NonNull Class<? extends Exception> targetCauseClass) {
        return findCause(originalException, targetCauseClass) != null;
    }

    /**
     * Tests the targets in order and returns true at the first match; an empty argument list
     * returns false.
     */
    public static boolean isCausedByExceptionsPresent(@NonNull Throwable originalException,
            Class<? extends Exception>... targetCauseClasses) {
        for (Class<? extends Exception> target : targetCauseClasses) {
            if (isCausedByExceptionPresent(originalException, target)) {
                return true;
            }
        }
        return false;
    }
}
