/*
 * Accepts blank values and otherwise rejects strings that are longer than the annotation's max or
 * that commons-codec Base64.isBase64 refuses. Failures are logged through ValidationUtil and
 * return the skip-enforcement flag, so a flagged constraint logs but accepts.
 */
package com.vmware.vidm.common.validations;

import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.validations.utils.ValidationUtil;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for {@link Base64EncodedConstraint} annotation
 */
public class Base64EncodedValidator implements ConstraintValidator<Base64EncodedConstraint, String> {

    private int maxLength;
    private String enforcementFlag;

    @Override
    public void initialize(Base64EncodedConstraint constraintAnnotation) {
        // max is taken as given, with no range check like the one in AllowedCharValidator.
        maxLength = constraintAnnotation.max();
        enforcementFlag = constraintAnnotation.flag();
    }

    @Override
    public boolean isValid(String base64EncodedString, ConstraintValidatorContext constraintValidatorContext) {
        if (StringUtils.isBlank(base64EncodedString)) {
            return true;
        }

        // The flag is read only after the blank check, so blank input never consults
        // ValidationFlagsProvider.
        boolean skipEnforcement = ValidationFlagsProvider.getInstance().shouldSkipEnforcement(enforcementFlag);
        int actualLength = base64EncodedString.length();
        // Length is checked first, so oversized input is never scanned character by character.
        if (actualLength > maxLength) {
            ValidationUtil.logMaxLengthFailure(actualLength, constraintValidatorContext, skipEnforcement);
            return skipEnforcement;
        }

        try {
            if (Base64.isBase64(base64EncodedString)) {
                return true;
            }

            ValidationUtil.logInvalidValue("invalid base64", base64EncodedString, constraintValidatorContext, skipEnforcement);
            return skipEnforcement;

        } catch (Exception ex) {
            // An exception here yields false even when enforcement is skipped, and nothing is
            // logged.
            return false;
        }
    }

}
