/*
 * Checks that a string is short enough and made only of characters from an allowed set; blank or
 * null input passes unchecked. initialize turns the annotation's character list into a
 * single-character class, and from it an anchored pattern that needs one or more such characters.
 * isValid then tests the length first and the characters second. On either failure it logs through
 * ValidationUtil and returns the skip-enforcement flag, so a constraint whose flag is switched off
 * reports the problem but still accepts the value.
 */
package com.vmware.vidm.common.validations;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.validations.utils.ValidationUtil;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for {@link AllowedCharConstraint} annotation
 */
@ParametersAreNonnullByDefault
public class AllowedCharValidator implements ConstraintValidator<AllowedCharConstraint, String> {

    /**
     * This is only the body of a regex character class (letters, digits, the listed punctuation
     * and space), not a full regex; initialize wraps it in brackets, and
     * SafeSingleLineTextConstraint passes it as its allowed pattern.
     */
    public static final String ALLOWED_CHARS = "\\p{L}\\p{N}\\-_.@'()\\+,./:?!#$%&*=^`{|}~ ";
    private int maxLength;
    private Pattern allowedCharPattern;
    private Pattern fullStringPattern;
    private String enforcementFlag;

    @Override
    public void initialize(AllowedCharConstraint constraintAnnotation) {
        // The cap is 4096 when allowLargeSize is set and 1024 otherwise, so max = 2000 without
        // allowLargeSize throws at initialization rather than at validation.
        maxLength = validateMaxLength(constraintAnnotation.max(),
                constraintAnnotation.allowLargeSize() ? 4096 : 1024);
        enforcementFlag = constraintAnnotation.flag();
        allowedCharPattern = Pattern.compile("[" + constraintAnnotation.allowedCharPattern() + "]");
        fullStringPattern = Pattern.compile("^" + allowedCharPattern.pattern() + "+$");
    }

    private int validateMaxLength(int max, int limit) {
        if (max <= 0 || max > limit) {
            throw new IllegalArgumentException("Max length specified on constraint has to be between 1 and " + limit);
        }
        return max;
    }

    @Override
    public boolean isValid(@Nullable String value, ConstraintValidatorContext context) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        // The flag is looked up on each call rather than cached in initialize, so a change to it
        // affects later validations.
        boolean skipEnforcement = ValidationFlagsProvider.getInstance().shouldSkipEnforcement(enforcementFlag);
        int inputLength = value.length();

        // Length is checked before the regex, so over-long input is never run through the matcher.
        if (inputLength > maxLength) {
            ValidationUtil.logMaxLengthFailure(inputLength, context, skipEnforcement);
            return skipEnforcement;
        }

        if (!doesValueMatchPattern(value)) {
            ValidationUtil.logInvalidCharacters(value, allowedCharPattern, context, skipEnforcement);
            return skipEnforcement;
        }

        return true;
    }

    @VisibleForTesting
    boolean doesValueMatchPattern(String value) {
        Matcher matcher = fullStringPattern.matcher(value);
        // matches() must cover the whole input; a single disallowed character anywhere fails, e.g.
        // "abc<d".
        return matcher.matches();
    }

}
