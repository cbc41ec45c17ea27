package com.vmware.vidm.common.exception.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Helpers to get at the meaningful exception behind the wrappers that asynchronous and reflective
 * calls put around it, and to log it briefly.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * A function that may throw any throwable.
     */
    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Throwable;
    }

    /**
     * Removes the wrappers that futures and reflection put on top of a failure
     * (CompletionException, ExecutionException, InvocationTargetException,
     * UndeclaredThrowableException), as long as they carry a cause. Null stays null.
     */
    public static Throwable cleanseTop(Throwable throwable) {
        Throwable current = throwable;
        while (isTopWrapper(current) && current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Like {@link #cleanseTop(Throwable)}, but also removes plain RuntimeExceptions that do
     * nothing but wrap a cause (made by {@code new RuntimeException(cause)}), wherever they stand
     * between the wrappers. Null stays null.
     */
    public static Throwable cleanse(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null && current.getCause() != current
                && (isTopWrapper(current) || isPlainWrapper(current))) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Text of the throwable for a log line: the cleansed exception with at most
     * {@code maxFrames} stack frames, or the whole stack trace when {@code fullStackTrace} is set.
     */
    public static String forLogging(Throwable throwable, int maxFrames, boolean fullStackTrace) {
        if (throwable == null) {
            return "null";
        }
        if (fullStackTrace) {
            return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable);
        }
        Throwable cleansed = cleanse(throwable);
        StringBuilder text = new StringBuilder(cleansed.toString());
        StackTraceElement[] frames = cleansed.getStackTrace();
        for (int i = 0; i < Math.min(Math.max(maxFrames, 0), frames.length); i++) {
            text.append(System.lineSeparator()).append("\tat ").append(frames[i]);
        }
        Throwable cause = cleansed.getCause();
        if (cause != null && cause != cleansed) {
            text.append(System.lineSeparator()).append("Caused by: ").append(cause);
        }
        return text.toString();
    }

    /**
     * Turns a function that may throw into a {@link Function}; what it throws is rethrown
     * unchanged (checked ones too), so a future stage using it still fails with that throwable.
     */
    public static <T, R> Function<T, R> rethrowFunction(ThrowingFunction<T, R> function) {
        Objects.requireNonNull(function, "function");
        return t -> {
            try {
                return function.apply(t);
            } catch (Throwable throwable) {
                throw ExceptionUtils.<RuntimeException>sneakyThrow(throwable);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }

    private static boolean isTopWrapper(Throwable throwable) {
        return throwable instanceof CompletionException
                || throwable instanceof ExecutionException
                || throwable instanceof InvocationTargetException
                || throwable instanceof UndeclaredThrowableException;
    }

    private static boolean isPlainWrapper(Throwable throwable) {
        Throwable cause = throwable.getCause();
        return throwable.getClass() == RuntimeException.class
                && cause != null
                && (throwable.getMessage() == null || throwable.getMessage().equals(cause.toString()));
    }
}
