package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class HostUrlValidator implements ConstraintValidator<ValidHostUrl, String> {

    @Override
    public boolean isValid(String hostUrl, ConstraintValidatorContext constraintValidatorContext) {
        // A null value is considered valid.
        if (hostUrl == null) {
            return true;
        }

        // Empty fails while null passes.
        return !hostUrl.isEmpty() && (hostUrl.startsWith("ldap://") || hostUrl.startsWith("ldaps://"));
    }

}
