package com.vmware.vidm.usergroup.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A PEM certificate holding both the BEGIN and END CERTIFICATE markers. Null passes; a blank value fails.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {CertificateValidator.class})
public @interface ValidCertificate {

    String message() default "ldapdirectoryconfig.certificate.pem.required";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
