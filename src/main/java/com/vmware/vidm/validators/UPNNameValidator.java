/*
 * Validates ValidUPNName strings of the form name@domain. The text before the first "@" must be
 * non-empty, and the text after it must pass ValidatorUtils.isValidFQDN.
 */
package com.vmware.vidm.validators;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class UPNNameValidator implements ConstraintValidator<ValidUPNName, String> {

    @Override
    public boolean isValid(String UPNName, ConstraintValidatorContext constraintValidatorContext) {
        if(StringUtils.contains(UPNName, "@")) {
            String name =  StringUtils.substringBefore(UPNName, "@");
            String domain = StringUtils.substringAfter(UPNName, "@");
            return isValidUPNName(name) && isValidDomain(domain);
        } else {
            // A null value, or one with no "@", fails here.
            return false;
        }
    }

    private boolean isValidDomain(String domain) {
        return ValidatorUtils.isValidFQDN(domain);
    }

    private boolean isValidUPNName(String name) {
        return !StringUtils.isEmpty(name);
    }
}
