package com.vmware.vidm.common.validations;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value may hold only the characters of allowedCharPattern (the body of a regex character
 * class) and at most max of them (1 to 1024, or up to 4096 with allowLargeSize). Blank values pass.
 * A violation is accepted, but logged, while the enforcement flag is switched off.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {AllowedCharValidator.class})
public @interface AllowedCharConstraint {

    int max();

    String allowedCharPattern();

    String flag() default "";

    boolean allowLargeSize() default false;

    String message() default "invalid.value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
