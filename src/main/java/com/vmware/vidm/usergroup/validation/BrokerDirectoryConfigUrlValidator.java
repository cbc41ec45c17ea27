package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Validates that a host URL uses the LDAP or LDAPS protocol.
 */
public class BrokerDirectoryConfigUrlValidator implements ConstraintValidator<ValidHostUrl, String> {

    public static final String LDAP_PROTOCOL_PREFIX = "ldap://";
    public static final String LDAP_PROTOCOL_SECURE_PREFIX = "ldaps://";

    @Override
    public boolean isValid(String hostUrl, ConstraintValidatorContext constraintValidatorContext) {
        // A null value is considered valid.
        if (hostUrl == null) {
            // Null passes; a required value needs a separate not-null constraint.
            return true;
        }
        if (hostUrl.isEmpty()) {
            // An empty string fails, unlike null.
            return false;
        }
        return hostUrl.startsWith(LDAP_PROTOCOL_PREFIX) || hostUrl.startsWith(LDAP_PROTOCOL_SECURE_PREFIX);
    }

}
