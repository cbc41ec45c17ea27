package com.vmware.vidm.common.vertx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which indicates that the value of the query parameter named by {@link #param()} represents
 * a one-time authentication token.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OTAToken {
    /**
     * When no name is given, the token is read from the query parameter named "ota".
     */
    String param() default "ota";
}
