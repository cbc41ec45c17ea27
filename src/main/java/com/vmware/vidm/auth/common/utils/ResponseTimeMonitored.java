/*
 * A runtime-visible method annotation that tags a method with a required API use-case string.
 */
package com.vmware.vidm.auth.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ResponseTimeMonitored {
  /**
   * Has no default, so every use must name a use case.
   */
  String apiUseCase();
}
