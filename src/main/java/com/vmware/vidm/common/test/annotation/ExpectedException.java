/*
 * Runtime method annotation naming the exception type a test must throw and the keyed errors
 * expected on it, checked by ExpectedExceptionAssertingListener.
 */
package com.vmware.vidm.common.test.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExpectedException {

   public abstract Class<? extends Exception> type();

   public abstract Error[] errors() default {};
}
