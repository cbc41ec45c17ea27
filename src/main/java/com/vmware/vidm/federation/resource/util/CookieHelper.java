/*
 * Removes named cookies from the outgoing response and screens the enrollment status cookie
 * through the validation runner, clearing that cookie when validation rejects it.
 */
package com.vmware.vidm.federation.resource.util;

import com.vmware.vidm.federation.validations.FederationValidationRunner;

import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CookieHelper {
    @Autowired
    FederationValidationRunner validationRunner;
    private static final Logger log = LoggerFactory.getLogger(CookieHelper.class);

    public static final String ENROLLMENT_STATUS_COOKIE_NAME = "ENROLLMENT_STATUS";

    /**
     * Each name is removed from the response separately. An empty argument list removes nothing.
     */
    public static void clearCookies(RoutingContext context, String... names) {
        Stream.of(names).forEach(name -> context.response().removeCookie(name));
    }

    /**
     * Returns whatever validateEnrollmentStatusCookie returns. On ConstraintViolationException it
     * clears the cookie and returns null, so callers must handle null. Any other exception
     * propagates unchanged.
     */
    public String filterInvalidEnrollmentStatusCookie(String cookie, RoutingContext routingContext) {
        try {
            return validationRunner.validateEnrollmentStatusCookie(cookie);
        } catch (ConstraintViolationException ex) {
            log.debug("Removing invalid enrollment cookie");
            clearCookies(routingContext, ENROLLMENT_STATUS_COOKIE_NAME);
            return null;
        }
    }
}
