/*
 * Extracts an AuthToken from a Vert.x request and writes a token back as an HZN cookie.
 * getTokenFromRequest tries the Authorization header first, accepting the Bearer or HZN scheme or
 * Basic credentials exchanged through the optional VidbBasicAuthHandler. It falls back to the HZN
 * cookie only when the header yields no token string, and asAuthToken then parses whichever string
 * was found. The static cookie methods set a secure, HTTP-only cookie whose max age follows the
 * token's expiry, and they also add a CSRF token.
 */
package com.vmware.vidm.common.vertx.auth;

import com.google.common.collect.Sets;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.vertx.csrf.CsrfTokenUtils;

import io.vertx.core.http.Cookie;
import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vertx utility class which helps getting AuthToken from the request and to add to the response.
 */
public class AuthTokenRequestUtil {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenRequestUtil.class);
    public static final String HZN = "HZN";
    /**
     * Used with matches(), so the scheme must be exactly "Bearer" in any letter case.
     */
    private static final Pattern BEARER_PATTERN = Pattern.compile("^Bearer$", Pattern.CASE_INSENSITIVE);
    /**
     * Although this pattern is anchored only at the start, matches() needs the whole scheme to
     * match. So only "HZN" in any case is accepted, not longer words beginning with it.
     */
    private static final Pattern HZN_PATTERN = Pattern.compile("^HZN", Pattern.CASE_INSENSITIVE);
    private static final Pattern BASIC_PATTERN = Pattern.compile("^Basic$", Pattern.CASE_INSENSITIVE);
    private static final String DEFAULT_COOKIE_PATH = "/";

    static final String IPAD = "iPad";
    static final String IPHONE = "iPhone";
    static final String ANDROID = "Android";
    static final String WINDOWS_10_MOBILE = "Windows Phone 10.0";
    static final Set<String> MOBILES = Sets.newHashSet(IPAD, IPHONE, ANDROID,
            WINDOWS_10_MOBILE);

    private final MetricsPublisher metricsPublisher;
    private final VidbBasicAuthHandler basicAuthHandler;

    public AuthTokenRequestUtil(final MetricsPublisher metricsPublisher,
                                final VidbBasicAuthHandler basicAuthHandler) {
        this.metricsPublisher = metricsPublisher;
        this.basicAuthHandler = basicAuthHandler;
    }

    public Optional<AuthTokenAndSource> getTokenFromRequest(RoutingContext context) throws AuthTokenException {
        // Try to get the token from the header.
        // If token is not available fall back to cookie.
        Optional<String> optionalToken = getAuthTokenFromHeader(context);

        // Once the header has produced a string, the cookie is not consulted even if parsing
        // fails. A malformed header token alongside a valid cookie therefore returns empty.
        if(optionalToken.isPresent()) {
            return optionalToken
                    .flatMap(this::asAuthToken)
                    .map(token -> new AuthTokenAndSource(token, AuthTokenSource.HEADER));
        }
        Optional<String> optionalTokenFromCookie = getAuthTokenFromCookie(context);
        if(optionalTokenFromCookie.isPresent()) {
            return optionalTokenFromCookie.flatMap(this::asAuthToken)
                    .map(token -> new AuthTokenAndSource(token, AuthTokenSource.COOKIE));
        }
        return Optional.empty();
    }

    private Optional<AuthToken> asAuthToken(String token) {
            // Call idm methods to create AuthToken from auth header.
        try {
            AuthToken authToken = new AuthToken(token);
            log.debug("Received token in request {}", authToken.getTokenId());
            return Optional.of(authToken);
        } catch (Exception e) {
            // Any exception, not only AuthTokenException, becomes an empty result plus a
            // PARSING_ERROR validation-failure metric.
            log.warn("The token cannot be parsed as auth token.");
            TokenMetricsUtil.recordTokenValidationFailure(metricsPublisher, TokenMetricsUtil.TokenValidationFailure.PARSING_ERROR);
            return Optional.empty();
        }
    }

    public static AuthToken addSuiteTokenCookieToResponse(RoutingContext context, String tokenString) throws AuthTokenException {
        try {
            return addSuiteTokenCookieToResponse(context, new AuthToken(tokenString));
        } catch (AuthTokenException e) {
            log.error("Invalid token", e);
            // Rethrow the exception so caller decides if they need to convert to internalServerError.
            throw e;
        }
    }

    public static AuthToken addSuiteTokenCookieToResponse(RoutingContext context, final AuthToken signedToken) {
        // This value is unboxed into the long parameter of getSuiteTokenCookieMaxAge, so the token
        // must carry a non-null expiry.
        Long expires = signedToken.getExpires();
        Cookie cookie = Cookie.cookie(HZN, signedToken.getToken());
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        cookie.setPath(DEFAULT_COOKIE_PATH);
        cookie.setMaxAge(AuthTokenRequestUtil.getSuiteTokenCookieMaxAge(expires));
        context.addCookie(cookie);

        // CSRF token
        CsrfTokenUtils.addCsrfToken(signedToken, context);
        return signedToken;
    }

    public static boolean isMobileDeviceUserAgent(Optional<String> userAgentOptional) {
        // Uses a case-insensitive substring test, so "Mozilla/5.0 (iPhone; ...)" matches IPHONE.
        // An empty optional gives false.
        return userAgentOptional.map(userAgent ->  MOBILES.stream()
            .anyMatch(mobile-> StringUtils.containsIgnoreCase(userAgent, mobile)))
        .orElse(false);
    }

    private Optional<String> getAuthTokenFromHeader(RoutingContext context) {
        String token = null;
        String authorization = context.request().getHeader(HttpHeaders.AUTHORIZATION);
        if (authorization != null) {
            // Splits on single spaces and requires exactly two parts. "Bearer abc" works, while
            // "Bearer  abc" with two spaces, or a bare scheme, yields no token.
            String[] parts = authorization.split(" ");
            if (parts.length == 2) {
                String scheme = parts[0];
                String credentials = parts[1];

                if (BEARER_PATTERN.matcher(scheme).matches() || HZN_PATTERN.matcher(scheme).matches()) {
                    token = credentials;
                }

                // Basic credentials are exchanged only when no Bearer or HZN token was taken and a
                // basic-auth handler was supplied. The tenant comes from TenantIdResolver.
                if ((token == null || token.isEmpty()) && BASIC_PATTERN.matcher(scheme).matches() && basicAuthHandler != null) {
                    // If basic auth credentials are present, get the auth token from VIDB using them.
                    token = basicAuthHandler.getAuthToken(TenantIdResolver.getTenantId(context),
                            credentials, context);
                }
            }
        }

        // A blank token, including a blank result from the basic-auth exchange, is treated as
        // absent.
        if(StringUtils.isNotBlank(token)) {
            return Optional.of(token);
        }
        return Optional.empty();
    }

    private static Optional<String> getAuthTokenFromCookie(RoutingContext context) {
        return getHznCookie(context).filter(StringUtils::isNotBlank);
    }

    public static Optional<String> getHznCookie(RoutingContext context) {
        // A missing cookie and a blank value both give empty.
        return Optional.ofNullable(context.request().getCookie(HZN))
                .map(Cookie::getValue)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Gets max age of cookie for suite token.
     * @param tokenExpiresInSeconds token lifetime (expires)
     * @return max age
     */
    private static int getSuiteTokenCookieMaxAge(long tokenExpiresInSeconds) {
        // Gives the seconds left until expiry: a token expiring at now + 3600 gives 3600. An
        // already expired token gives a negative value, which is passed on unchanged.
        long maxAge = tokenExpiresInSeconds - LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC);

        // integer overflow sanity check
        if (maxAge < Integer.MIN_VALUE) {
            // The difference is a long, so values outside the int range are clamped to keep the
            // cast below from wrapping around.
            return Integer.MIN_VALUE;
        } else if (maxAge > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int)maxAge;
    }
}
