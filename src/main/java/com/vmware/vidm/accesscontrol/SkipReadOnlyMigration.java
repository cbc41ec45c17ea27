/*
 * Element-less marker annotation for methods, retained at runtime so it stays visible through
 * reflection.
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
public @interface SkipReadOnlyMigration {

}
