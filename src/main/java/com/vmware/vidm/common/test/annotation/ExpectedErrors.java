package com.vmware.vidm.common.test.annotation;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Expected {@link jakarta.ws.rs.core.Response.Status} with multiple errors defined
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExpectedErrors {

   /**
    * @return expected status
    */
   public abstract Response.Status value();

   /**
    * @return expected errors
    */
   public abstract Error[] errors() default {};

}
