package com.vmware.vidm.common.test.annotation;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Expected {@link jakarta.ws.rs.core.Response.Status} with single error defined
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExpectedError {

   /**
    * @return expected status
    */
   public abstract Response.Status value();

   /**
    * @return error key
    */
   public abstract String key();

   /**
    * @return error message
    */
   public abstract String message() default "";

   /**
    * @return parameters expected
    */
   public abstract Param[] params() default {};

}
