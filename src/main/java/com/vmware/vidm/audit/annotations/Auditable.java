package com.vmware.vidm.audit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classes annotated with this annotation are audited by the audit framework
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Auditable {
    /** IDM_Object_type in a normal class, and name of the class in case of external classes */
    String objectType() default "";

    /** This needs to be set for an external class
     *  For example, 'com.airwatch.vidm.user.api.service.impl.UserServiceImpl' this class must be audited
     *  for 'com.airwatch.vidm.user.api.UserService'*/
    String auditForObject() default "";

    /**
     * Name of the method to be used to generate ResourceLink to XID
     * Beware: this method will only be run on successful operations.
     * It should not have any side effects and should not temper with the return object.
     * It will be called on the object returned by the annotated method.
     * The object has to be the first parameter
     */
    String link() default "";

    /** Set this to true because some type of action are annotated with @Auditable,
     *  which do not operate on the object at all (eg. boolean checker)
     */
    boolean isStateless() default false;

    /**
     * @return true if its the a business object of tenant (eg , user,group,role) - false for
     * (service configuration etc)
     */
    boolean isTenant() default false;
}
