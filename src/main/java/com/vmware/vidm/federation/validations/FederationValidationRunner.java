/*
 * Groups pass-through methods whose parameters carry Bean Validation constraints. Because the
 * class is a Spring @Validated service, calls through the injected bean are checked before the
 * body runs and fail with ConstraintViolationException. A valid argument is returned unchanged.
 * Calls made from inside this class bypass the proxy and are not checked. At startup it also sets
 * a process-wide flag so that validation failures are recorded in the request context.
 */
package com.vmware.vidm.federation.validations;

import com.vmware.vidm.common.validations.Base64EncodedConstraint;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.HttpUrlConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;

import jakarta.annotation.PostConstruct;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class FederationValidationRunner {

    private static final boolean ENABLE_ADD_VALIDATION_FAILURES_TO_REQUEST_CONTEXT = true;

    /**
     * Runs once after the bean is built and writes to a shared singleton, so it affects every user
     * of ValidationFlagsProvider.
     */
    @PostConstruct
    public void initializeValidationFlags () {
        ValidationFlagsProvider.getInstance().
                setAddValidationFailuresToRequestContext(
                        ENABLE_ADD_VALIDATION_FAILURES_TO_REQUEST_CONTEXT);
    }

    public <T> T validate(@Valid T object) {
        return object;
    }

    public String validateBase64Token(@Base64EncodedConstraint(max = 2000, message = "invalid.login.param") String token) {
        return token;
    }

    public String validateEnrollmentStatusCookie(@SafeSingleLineTextConstraint(max = 100, message = "invalid.login.param") String cookie) {
        return cookie;
    }

    public String validateLegacyUsernameHint(@UserIdentifierConstraint(message = "invalid.login.param") String legacyUsernameHint) {
        return legacyUsernameHint;
    }

    public String validateLegacyEmailHint(@UserIdentifierConstraint(max = 250, message = "invalid.login.param") String legacyEmailHint) {
        return legacyEmailHint;
    }

    public String validateDomainHint(@DomainConstraint(message = "invalid.login.param") String domainHint) {
        return domainHint;
    }

    public String validateUserIdentifier(@Pattern(regexp = "^[\\p{L}\\p{N}\\-_.'@ ]+@[\\p{L}\\p{N}\\-]+(\\.[\\p{L}\\p{N}\\-]+)*$") String userIdentifier) {
        return userIdentifier;
    }

    /**
     * Accepts relative URLs as well as absolute HTTP ones, up to 2000 characters.
     */
    public String validateDestination(@HttpUrlConstraint(max = 2000, allowRelativeUrl = true, message = "invalid.login.param") String destination) {
        return destination;
    }

}
