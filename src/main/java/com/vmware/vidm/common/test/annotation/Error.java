/*
 * Runtime method annotation describing one expected error by key, with an optional message and
 * parameters, used as an element of the ExpectedErrors and ExpectedException error arrays.
 */
package com.vmware.vidm.common.test.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is what lets the listeners read it by reflection.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Error {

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
