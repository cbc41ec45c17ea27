/*
 * Checks a URI against a length limit taken from the annotation, then allows either an http or
 * https scheme or a relative path starting with a slash. initialize must run before isValid to set
 * the limit.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URI;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUriValidator implements ConstraintValidator<HttpUriConstraint, URI> {

    private static final Logger logger = LoggerFactory.getLogger(HttpUriValidator.class);
    private static final String[] VALID_URI_SCHEMES = {"http", "https"};
    /**
     * Set by initialize from the annotation's max; until then it is zero, and any non-empty URI
     * would fail the length check.
     */
    private int maxLength;

    @Override
    public void initialize(HttpUriConstraint httpUriConstraint) {
        this.maxLength = httpUriConstraint.max();
    }

    @Override
    public boolean isValid(URI uri, ConstraintValidatorContext constraintValidatorContext) {
        if (uri == null) {
            return true;
        }
        if (uri.toString()
               .length() > maxLength) {
            logger.warn("URI exceeds max length: {}", maxLength);
            return false;
        }
        // The scheme match ignores case, so "HTTPS" passes; a null scheme matches neither entry.
        boolean isSchemeValid = Arrays.stream(VALID_URI_SCHEMES)
                                      .anyMatch(validScheme -> validScheme.equalsIgnoreCase(uri.getScheme()));
        // Scheme is null if the URI is relative; relative URIs without host and with an absolute path are allowed.
        if (!isSchemeValid && (uri.getScheme() != null || uri.getHost() != null || !uri.getPath()
                                                                                       .startsWith("/"))) {
            logger.warn("URI scheme is invalid: {}", uri.getScheme());
            return false;
        }
        return true;
    }

}
