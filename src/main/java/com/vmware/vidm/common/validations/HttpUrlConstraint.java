package com.vmware.vidm.common.validations;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value must be an absolute http(s) URL (https only with allowHttpsOnly), or a path starting
 * with "/" when allowRelativeUrl is set, at most max long. allowedPorts is either a comma list
 * ("443,8443") or a range ("8000-8100"); empty allows every port (only 443 with allowHttpsOnly).
 * Blank values pass.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {HttpUrlValidator.class})
public @interface HttpUrlConstraint {

    int max();

    String flag() default "";

    boolean allowRelativeUrl() default false;

    boolean allowHttpsOnly() default false;

    String allowedPorts() default "";

    String message();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
