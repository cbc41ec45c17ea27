package com.vmware.vidm.common.validation;

import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * The Validator holds the entity to validate and the exception collecting the validation failures.
 */
public abstract class AbstractValidator<T, E extends MultiFormattableRuntimeException> {
    /**
     * Collects the failures, and this same instance is thrown when any were added.
     */
    protected final E exception;
    protected final T entity;
    /**
     * Available to subclasses for running their asynchronous checks.
     */
    protected final Executor executor;

    protected AbstractValidator(final Executor executor, final E exception, final T entity) {
        this.executor = executor;
        this.exception = exception;
        this.entity = entity;
    }

    /**
     * Return the holding exception of the validator
     *
     * @return MultiFormattableRuntimeException
     */
    public final E getException() {
        return exception;
    }

    /**
     * Return the holding entity of the validator
     *
     * @return T
     */
    public final T getEntity() {
        return entity;
    }

    /**
     * Validates the instance and throws an exception when the validation failed
     *
     * @return CompletableFuture<T> - the original entity
     */
    public final CompletableFuture<T> validateAndThrow() {
        // The check runs only after validate's future completes, so all failures must be added to
        // the exception before then.
        return validate().thenApply(v -> throwIfFailed());
    }

    /**
     * Returns the entity when no validation failure was collected,
     * or throws the exception when the validation failed
     *
     * @return T - the original entity
     */
    public final T throwIfFailed() {
        // Having no formattables counts as a pass; otherwise the collected exception itself is
        // thrown, not a copy.
        if (!this.exception.getFormattables().isEmpty()) {
            throw this.exception;
        }
        return entity;
    }

    /**
     * The method should hold all the validation flow, on the object validation need
     * Implements the validations into the inherited classes
     *
     * @return CompletableFuture<T> - the original entity
     */
    public abstract CompletableFuture<T> validate();

}
