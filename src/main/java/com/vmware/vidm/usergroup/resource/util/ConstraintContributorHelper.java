/*
 * Static helpers that attach one constraint annotation, by class and named parameters, to a field
 * of a programmatic Hibernate Validator type mapping. Each call builds a GenericConstraintDef,
 * sets its message and bounds through the keys in ConstraintContributorConstants, and adds it to
 * the field; callers invoke them inside createConstraintMappings. Argument order differs between
 * helpers: the domain and external id variants take the message before the size.
 */
package com.vmware.vidm.usergroup.resource.util;

import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorConstants.MAX_KEY;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorConstants.MESSAGE_KEY;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorConstants.MIN_KEY;

import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.usergroup.validation.DistinguishedNameConstraint;
import com.vmware.vidm.usergroup.validation.ExternalIdConstraint;
import com.vmware.vidm.usergroup.validation.HttpUriConstraint;
import com.vmware.vidm.usergroup.validation.SafeMultiLineTextConstraint;
import com.vmware.vidm.usergroup.validation.SingleLineTextConstraint;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Size;

import org.hibernate.validator.cfg.GenericConstraintDef;
import org.hibernate.validator.cfg.context.ContainerElementConstraintMappingContext;
import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.constraints.Range;

public class ConstraintContributorHelper {

    /**
     * Adds SafeSingleLineTextConstraint to the named field, with max set to size and the given
     * message key.
     */
    public static void attachSafeSingleLineConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int size,
            String message) {
        type.field(field).constraint(new GenericConstraintDef<>(SafeSingleLineTextConstraint.class)
                .param(MAX_KEY, size)
                .param(MESSAGE_KEY, message)
        );
    }

    /**
     * Variant for a container element context, such as the elements of a list, where no field name
     * is needed because the context already points at the element.
     */
    public static void attachSafeSingleLineConstraint(
            ContainerElementConstraintMappingContext type,
            int size,
            String message) {
        type.constraint(new GenericConstraintDef<>(SafeSingleLineTextConstraint.class)
                .param(MESSAGE_KEY, message)
                .param(MAX_KEY, size));
    }

    /**
     * Attaches DistinguishedNameConstraint with the given maximum length and message key.
     */
    public static void attachDistinguishedNameConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int size,
            String message) {
        type.field(field)
                .constraint(new GenericConstraintDef<>(DistinguishedNameConstraint.class)
                        .param(MESSAGE_KEY, message)
                        .param(MAX_KEY, size));
    }

    /**
     * Same pattern, using SafeMultiLineTextConstraint.
     */
    public static void attachSafeMultiLineConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int size,
            String message) {
        type.field(field)
                .constraint(
                        new GenericConstraintDef<>(SafeMultiLineTextConstraint.class)
                                .param(MESSAGE_KEY, message)
                                .param(MAX_KEY, size));
    }

    /**
     * Takes the message before the size; because the two types differ, a call with swapped
     * arguments fails to compile instead of mixing up values.
     */
    public static void attachDomainConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            String message,
            int size) {
        type.field(field)
                .constraint(new GenericConstraintDef<>(DomainConstraint.class)
                        .param(MAX_KEY, size)
                        .param(MESSAGE_KEY, message));
    }

    public static void attachUserIdentifierConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int size,
            String message) {
        type.field(field).constraint(new GenericConstraintDef<>(UserIdentifierConstraint.class)
                .param(MESSAGE_KEY, message)
                .param(MAX_KEY, size)
        );
    }

    /**
     * Like the domain helper, this takes the message before the size.
     */
    public static void attachExternalIdConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            String message,
            int size) {
        type.field(field).constraint(new GenericConstraintDef<>(ExternalIdConstraint.class)
                .param(MESSAGE_KEY, message)
                .param(MAX_KEY, size)
        );
    }

    /**
     * Range declares long bounds, so min and max are widened to long; an int value would not match
     * the annotation's parameter type.
     */
    public static void attachRangeConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int min,
            int max,
            String message) {
        type.field(field)
                .constraint(new GenericConstraintDef<>(Range.class)
                        .param(MESSAGE_KEY, message)
                        .param(MIN_KEY, (long) min)
                        .param(MAX_KEY, (long) max));
    }

    /**
     * Only max is set, so Size keeps its default min of 0 and any length up to max passes; Size
     * also treats null as valid.
     */
    public static void attachSizeConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int max,
            String message) {
        type.field(field)
                .constraint(
                        new GenericConstraintDef<>(Size.class)
                                .param(MESSAGE_KEY, message)
                                .param(MAX_KEY, max));
    }

    /**
     * Attaches HttpUriConstraint with a maximum length, for URI-valued fields.
     */
    public static void attachHttpUriConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int max,
            String message) {
        type.field(field)
                .constraint(
                        new GenericConstraintDef<>(HttpUriConstraint.class)
                                .param(MESSAGE_KEY, message)
                                .param(MAX_KEY, max));
    }

    /**
     * Digits with integer 10 and fraction 0 accepts at most ten integer digits and no fraction,
     * e.g. "1234567890" passes while "12345678901" and "1.5" fail.
     */
    public static void attachIntegerStringConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            String message) {
        type.field(field)
                .constraint(
                        new GenericConstraintDef<>(Digits.class)
                                .param(MESSAGE_KEY, message)
                                .param("integer", 10)
                                .param("fraction", 0));
    }

    /**
     * Chains two constraints on one field, SingleLineTextConstraint with no max and Size for the
     * length limit, and both report the same message key.
     */
    public static void attachSingleLineAndSizeConstraint(
            String field,
            TypeConstraintMappingContext<?> type,
            int size,
            String message) {
        type.field(field)
                .constraint(new GenericConstraintDef<>(SingleLineTextConstraint.class)
                        .param(MESSAGE_KEY, message))
                .constraint(new GenericConstraintDef<>(Size.class)
                        .param(MAX_KEY, size)
                        .param(MESSAGE_KEY, message));
    }

    /**
     * The private constructor keeps the class a static holder with no instances.
     */
    private ConstraintContributorHelper() {
    }
}
