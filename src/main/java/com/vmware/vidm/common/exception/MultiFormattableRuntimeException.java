/*
 * Gathers many Formattable errors into one unchecked exception, either added directly or built
 * from bean-validation constraint violations. Both paths feed one synchronized list, which
 * getFormattables exposes and toString prints.
 */
package com.vmware.vidm.common.exception;

import jakarta.validation.ConstraintViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Encapsulation for multiple Formattable exceptions
 */
public class MultiFormattableRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -6843073930111706181L;
    private final List<Formattable> formattables;

    public MultiFormattableRuntimeException() {
        super();
        // Synchronized wrapper makes single add and read calls thread-safe; iterating the returned
        // list still requires synchronizing on it.
        formattables = Collections.synchronizedList(new ArrayList<>(0));
    }

    /**
     * add formattables
     */
    public MultiFormattableRuntimeException withFormatable(Formattable... formattables) {
        this.formattables.addAll(Arrays.asList(formattables));
        return this;
    }

    public static final String PARAM_INVALID_VALUE = "value";

    /**
     * add constraint violations
     */
    public MultiFormattableRuntimeException withConstraintViolations(
            Set<ConstraintViolation<?>> constraintViolations) {
        // Each violation becomes a FormattableImpl keyed by its message template with the rejected
        // value under "value"; distinct drops entries equal by FormattableImpl's equals, and an
        // empty set adds nothing.
        return withFormatable(constraintViolations.stream()
                .map(constraintViolation -> {
                    return new FormattableImpl(constraintViolation.getMessageTemplate())
                            .addParameter(PARAM_INVALID_VALUE, constraintViolation.getInvalidValue());
                }).distinct().toArray(FormattableImpl[]::new));
    }

    /**
     * @return thread safe formattables list
     */
    public List<Formattable> getFormattables() {
        return formattables;
    }

    @Override
    public String toString() {
        // toArray on the synchronized list takes one snapshot under its lock before printing.
        return getClass().getName() + '[' + Arrays.toString(formattables.toArray()) + ']';
    }
}
