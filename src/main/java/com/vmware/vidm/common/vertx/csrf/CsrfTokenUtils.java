/*
 * Derives a CSRF token from an auth token's id, hands it to the client, and later checks it on
 * state-changing requests. addCsrfToken sets the value both as a root-path cookie and as a
 * response header. isValidCsrfToken recomputes the same value from the auth token and compares it
 * with what the client sends in a header or form field. No server-side storage is needed, because
 * the token is a function of the token id alone.
 */
package com.vmware.vidm.common.vertx.csrf;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.auth.token.AuthToken;

import io.vertx.core.http.Cookie;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class CsrfTokenUtils {
    public static final String CSRF_HEADER_NAME = "X-XSRF-TOKEN";
    @VisibleForTesting
    public static final String CSRF_COOKIE_NAME = "XSRF-TOKEN";
    @VisibleForTesting
    public static final String CSRF_FORM_ATTR_NAME = "CSRF";
    @VisibleForTesting
    static final String ROOT_PATH = "/";

    /**
     * Methods whose requests must present a CSRF token; all other methods skip validation.
     */
    private static final List<HttpMethod> requestMethodsRequiringCsrfToken = Arrays
            .asList(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE);

    public static void addCsrfToken(final com.vmware.vidm.common.auth.token.AuthToken authToken, RoutingContext routingContext) {
        String csrfToken = generateCsrfToken(authToken);

        final Cookie cookie = Cookie.cookie(CSRF_COOKIE_NAME, csrfToken);
        // Secure only when the request arrived over TLS, so the cookie still works on plain HTTP.
        cookie.setSecure(routingContext.request().isSSL());
        // The root path makes the cookie sent for every path on the host.
        cookie.setPath(ROOT_PATH);
        routingContext.addCookie(cookie);

        routingContext.response().putHeader(CSRF_HEADER_NAME, csrfToken);
    }

    @VisibleForTesting
    public static String generateCsrfToken(final com.vmware.vidm.common.auth.token.AuthToken authToken) {
        // Takes the SHA-256 of the token id's UTF-8 text, hex-encodes it to 64 lowercase
        // characters and keeps the first 15, so the same token id always yields the same token.
        return new String(Hex.encodeHex(DigestUtils.getSha256Digest()
                .digest(authToken.getTokenId().toString().getBytes(StandardCharsets.UTF_8)))).substring(0, 15);
    }

    static boolean isCsrfTokenValidationRequired(HttpMethod httpMethod) {
        return requestMethodsRequiringCsrfToken.contains(httpMethod);
    }

    static boolean isValidCsrfToken(final com.vmware.vidm.common.auth.token.AuthToken authToken, final HttpServerRequest request) {
        // The header wins; the form attribute is read only when the header is absent or blank,
        // which also covers HTML form posts.
        String csrfToken = request.getHeader(CSRF_HEADER_NAME);
        if (StringUtils.isBlank(csrfToken)) {
            csrfToken = request.getFormAttribute(CSRF_FORM_ATTR_NAME);
            if (StringUtils.isBlank(csrfToken)) {
                return false;
            }
        }
        // Exact, case-sensitive comparison with the recomputed value.
        return generateCsrfToken(authToken).equals(csrfToken);
    }
}
