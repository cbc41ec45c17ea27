/*
 * Runtime annotation pairing a parameter name with an optional value; the listeners turn arrays of
 * these into name-to-value maps.
 */
package com.vmware.vidm.common.test.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {

   /**
    * @return parameter name
    */
   public abstract String name();

   /**
    * @return parameter value
    */
   public abstract String value() default "";

}
