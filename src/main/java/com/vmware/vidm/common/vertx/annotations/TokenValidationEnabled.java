package com.vmware.vidm.common.vertx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to enable auth token validation. If present the HTTP authentication header
 * will be validated to determine whether a VIDM authentication token is present, either at the
 * class level or at the resource method level.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface TokenValidationEnabled {
}
