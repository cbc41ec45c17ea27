package com.vmware.vidm.accesscontrol.model.validator;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Validates redirect URLs.
 *  • Multiple redirectUrls separated by comma or space supported
 *  • A wildcard in the host is accepted only as a leading "*." such as
 *    http://*.example.com
 */

public class RedirectUrlValidator implements ConstraintValidator<RedirectUrl, String> {

    /**
     * matches() requires the whole authority to fit. It allows letters, digits, '-' and '.', with
     * an optional ":port".
     */
    private static final Pattern AUTHORITY_PATTERN = Pattern.compile("^([\\p{Alnum}\\-\\.]*)(:\\d*)?");
    private static final Logger log = LoggerFactory.getLogger(RedirectUrlValidator.class);

    @Override
    public boolean isValid(final String urlString, final ConstraintValidatorContext constraintValidatorContext) {

        boolean result = true;

        if (StringUtils.isBlank(urlString)) {
            return true;
        } 

        // Splits on spaces and commas and drops empty pieces. Input made only of separators gives
        // an empty list, which passes.
        ArrayList<String> redirectUrls = Lists.newArrayList(
            Splitter.on(CharMatcher.is(' ').or(CharMatcher.is(',')))
            .omitEmptyStrings().trimResults().split(urlString)
           );
        // Every URL must pass for the field to be valid.
        result = redirectUrls.stream().allMatch(this::isValidWithWildcardAuthority);
        return result;
    }

    private boolean isValidWithWildcardAuthority(String url) {
        // ALLOW_ALL_SCHEMES accepts any scheme, not just http or https.
        UrlValidator urlValidator = new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES) {
            /**
             * * is not accepted by URI authority, such::http://*.example.com, *.example.com 
             * check with the wildcard again and
             * still check other customized invalid cases such like **.example.com, *example.com
            */
            @Override
            protected boolean isValidAuthority(String authority) {
                if (null == authority) {
                    return false;
                }
                // The wildcard is removed only when the one '*' leads as "*.". For example,
                // "*.example.com" is checked as "example.com", while "**.example.com" and
                // "*example.com" keep their stars and fail.
                if ( authority.startsWith("*.") && authority.lastIndexOf('*') == 0) {
                    authority = authority.substring(2); //removed the wildcard *
                }
                // An authority the library rejects can still pass if it fits AUTHORITY_PATTERN.
                if (! super.isValidAuthority(authority)) {
                    Matcher authorityMatcher = AUTHORITY_PATTERN.matcher(authority);
                    if (!authorityMatcher.matches()) {
                        return false;
                    }
                }
                return true;
            }
        };
        boolean valid = urlValidator.isValid(url);
        log.info("[isValid] url : {}, valid : {}", url, valid);

        return valid;

    }
}
