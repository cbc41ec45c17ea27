/*
 * Checks that a non-blank string has the compact JWT shape: three dot-separated segments that
 * Base64.isBase64 accepts. Nothing is decoded and no signature is checked. There is no enforcement
 * flag, so every failure is logged as enforced and rejected.
 */
package com.vmware.vidm.common.validations;

import com.vmware.vidm.common.validations.utils.ValidationUtil;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for {@link JwtConstraint} annotation
 */
public class JwtValidator implements ConstraintValidator<JwtConstraint, String> {

    /**
     * This is passed to ValidationUtil so the logs record each failure as enforced, matching the
     * hard false returns.
     */
    private final static boolean DO_NOT_SKIP_ENFORCEMENT = false;
    private static final String JWT_SEPARATOR = ".";
    private int maxLength;

    @Override
    public void initialize(JwtConstraint constraintAnnotation) {
        maxLength = constraintAnnotation.max();
    }

    @Override
    public boolean isValid(String jwtString, ConstraintValidatorContext constraintValidatorContext) {
        if (StringUtils.isBlank(jwtString)) {
            return true;
        }

        int actualLength = jwtString.length();
        // Length is checked first, so oversized input is never split or scanned.
        if (actualLength > maxLength) {
            ValidationUtil.logMaxLengthFailure(actualLength, constraintValidatorContext, DO_NOT_SKIP_ENFORCEMENT);
            return false;
        }

        if (!isValidJwtString(jwtString)) {
            ValidationUtil.logFailedValidation("invalid jwt", constraintValidatorContext, DO_NOT_SKIP_ENFORCEMENT);
            return false;
        }

        return true;
    }

    private boolean isValidJwtString(String jwtString) {
        // StringUtils.split merges adjacent separators and drops empty tokens, so "a..b.c" yields
        // 3 parts and passes the count check, while "a.b." yields only 2 and fails it.
        String[] tokenParts = StringUtils.split(jwtString, JWT_SEPARATOR);

        // A token with a missing or extra segment fails here, e.g. "a.b" or "a.b.c.d".
        if (tokenParts.length != 3) {
            return false;
        }

        try {
            return Arrays.stream(tokenParts)
                    .allMatch(tokenPart -> !tokenPart.isEmpty() && Base64.isBase64(tokenPart));

        } catch (Exception ex) {
            // Any exception from the Base64 check is treated as invalid; it is caught here, so
            // isValid logs it as an invalid jwt.
            return false;
        }
    }

}
