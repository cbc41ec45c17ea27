/*
 * Does all of its checking through parameter constraints. When called through the Spring
 * validation proxy, a blank or nonconforming identifier raises ConstraintViolationException
 * carrying the message key. Otherwise the value is returned unchanged.
 */
package com.vmware.vidm.auth.common.validations;

import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import jakarta.validation.constraints.NotBlank;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ValidationRunner {

    /**
     * Passed as the max bound to the identifier constraint.
     */
    public static final int USER_IDENTIFIER_MAX_LENGTH = 250;

    public String validateUserIdentifier(@NotBlank(message = "auth.login.username.required")
                                             @UserIdentifierConstraint(max = USER_IDENTIFIER_MAX_LENGTH, message = "auth.login.invalid.api.username") String userIdentifier) {
        return userIdentifier;
    }
}
