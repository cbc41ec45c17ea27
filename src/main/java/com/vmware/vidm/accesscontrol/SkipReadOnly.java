/*
 * Marker annotation with no elements, placed on methods and retained at runtime so reflection can
 * detect it.
 */
package com.vmware.vidm.accesscontrol;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SkipReadOnly {

}
