package com.vmware.vidm.common.validations;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value must be the text of one of the constants of enumClass, compared case-sensitively unless
 * isCaseSensitive is false. Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {EnumValidator.class})
public @interface EnumConstraint {

    @SuppressWarnings("rawtypes")
    Class<? extends Enum> enumClass();

    boolean isCaseSensitive() default true;

    String message();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
