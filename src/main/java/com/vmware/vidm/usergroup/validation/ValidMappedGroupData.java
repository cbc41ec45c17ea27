package com.vmware.vidm.usergroup.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an identity group: when the group is not selected as a whole, its mapped group data must be present and non-empty.
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {MappedGroupDataValidator.class})
public @interface ValidMappedGroupData {

    String message() default "ldapidentitygroup.mapped.group.data.required";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
