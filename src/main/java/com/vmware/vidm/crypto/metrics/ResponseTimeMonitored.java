/*
 * Annotation allowed on methods only and kept at run time, so reflection can read which ApiUseCase
 * a call belongs to.
 */
package com.vmware.vidm.crypto.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ResponseTimeMonitored {
    ApiUseCase apiUseCase();
}
