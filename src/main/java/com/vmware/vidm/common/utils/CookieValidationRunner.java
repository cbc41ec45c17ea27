/*
 * Exposes one pass-through method per cookie kind, each returning its argument unchanged. The
 * checking comes from the constraint annotations on each parameter, which Spring enforces because
 * the class is marked @Validated and calls go through a method-validation proxy. All three methods
 * pass the same flag, and two of them set a maximum.
 */
package com.vmware.vidm.common.utils;

import com.vmware.vidm.common.validations.Base64EncodedConstraint;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import org.springframework.validation.annotation.Validated;

@Validated
public class CookieValidationRunner {

    /**
     * The same flag value is handed to all three constraints.
     */
    private static final String UNAUTHENTICATED = "unauthenticated";

    public String validateBase64EncodedCookie(@Base64EncodedConstraint(flag = UNAUTHENTICATED,
                    max = 2000,
                    message = "invalid.base64.string") String str) {
        return str;
    }

    public String validateUserIdentifierCookie(@UserIdentifierConstraint(flag = UNAUTHENTICATED,
                    max = 250,
                    message = "invalid.user.identifier") String str) {
        return str;
    }

    public String validateDomainCookie(@DomainConstraint(flag = UNAUTHENTICATED,
                    message = "invalid.user.domain") String str) {
        return str;
    }
}
