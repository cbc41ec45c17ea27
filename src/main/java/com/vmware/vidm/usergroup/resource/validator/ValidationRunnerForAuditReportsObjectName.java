package com.vmware.vidm.usergroup.resource.validator;

import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Validates the target user or object name used in audit reports.
 */
@Service
@Validated
public class ValidationRunnerForAuditReportsObjectName {

    /**
     * Message key reported when an object name breaks the single-line text constraint.
     */
    public static final String AUDIT_OBJECT_NAME_INVALID = "audit.object.name.invalid";

    /**
     * Upper length limit passed to the constraint on other object names.
     */
    public static final int MAX_OBJECT_DISPLAY_NAME = 256;

    public String validateUserIdentifier(
            @UserIdentifierConstraint(message = "user.username.invalid") String customUserIdentifier) {
        return customUserIdentifier;
    }

    /**
     * Same pattern for non-user objects: names over the limit or failing the single-line check are
     * rejected with the audit message key.
     */
    public String validateOtherObjectIdentifier(
            @SafeSingleLineTextConstraint(max = MAX_OBJECT_DISPLAY_NAME, message = AUDIT_OBJECT_NAME_INVALID) String customObjectIdentifier) {
        return customObjectIdentifier;
    }
}
