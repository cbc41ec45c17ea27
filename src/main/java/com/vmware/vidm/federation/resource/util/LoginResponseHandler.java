/*
 * Turns a LoginResponse into the HTTP reply. When the response carries an authentication request,
 * the handler stores its auth state id in a cookie and sends the browser on to the authentication
 * URI, either through an auto-submitting form or a 302. Otherwise it clears the auth state cookie;
 * on success it sets the session cookie and CSRF token and redirects to the destination, and with
 * neither it fails the routing context. All cookies go through setCookie, which makes them
 * HttpOnly with path "/" and Secure unless a system property relaxes that.
 */
package com.vmware.vidm.federation.resource.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.ui.AutoSubmitFormRenderer;
import com.vmware.vidm.common.ui.model.AutoSubmitForm;
import com.vmware.vidm.common.vertx.csrf.CsrfTokenUtils;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.login.LoginResponse;
import com.vmware.vidm.federation.token.SessionToken;

import io.vertx.core.http.Cookie;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginResponseHandler {
    private static final Logger log = LoggerFactory.getLogger(LoginResponseHandler.class);
    private static final String ALLOW_NON_SECURE_COOKIES = "allowNonSecureCookies";

    public static final String SESSION_COOKIE_NAME = "HZN";
    public static final String DEFAULT_COOKIE_PATH = "/";
    public static final String AUTH_STATE_ID_COOKIE = "AUTH_STATE_ID";
    /**
     * Converted to whole seconds because Cookie.setMaxAge takes seconds.
     */
    static final Long AUTH_STATE_COOKIE_MAX_AGE = ServiceConstants.MAX_LOGIN_SESSION_DURATION.toSeconds();

    private final AutoSubmitFormRenderer autoSubmitFormRenderer;

    @Autowired
    public LoginResponseHandler(AutoSubmitFormRenderer autoSubmitFormRenderer) {
        this.autoSubmitFormRenderer = autoSubmitFormRenderer;
    }

    /**
     * The authentication request wins: if a response carried both it and a success result, only
     * the redirect to authentication would run.
     */
    public CompletableFuture<Void> handle(RoutingContext routingContext, LoginResponse loginResponse) {
        return loginResponse.getAuthenticationRequest()
                .map(authenticationRequest -> {
                    // Cookies are set before render or end writes the headers, because cookies
                    // added afterwards would not be sent.
                    setCookie(routingContext, AUTH_STATE_ID_COOKIE, authenticationRequest.getAuthStateId().toString(),
                            Optional.of(AUTH_STATE_COOKIE_MAX_AGE));
                    // The session cookie is cleared only when the request asks for it. The auth
                    // state cookie set just above uses a different name and is unaffected.
                    if (authenticationRequest.getClearTokenCookie()) {
                        clearSessionCookie(routingContext);
                    }
                    // POST targets receive the form fields through an auto-submitted form, and the
                    // renderer's future is returned. Other targets receive a plain 302 and an
                    // already completed future.
                    if (authenticationRequest.isPost()) {
                        return autoSubmitFormRenderer.render(routingContext,
                                new AutoSubmitForm(authenticationRequest.getAuthenticationUri().toString(),
                                        authenticationRequest.getFormFields()));
                    } else {
                        com.vmware.vidm.common.vertx.Response.create().status(Response.Status.FOUND)
                                .location(authenticationRequest.getAuthenticationUri())
                                .end(routingContext);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                })
                .orElseGet(() -> {
                    // The auth state cookie is cleared on both the success branch and the error
                    // branch below.
                    clearAuthStateCookie(routingContext);
                    return loginResponse.getLoginSuccessResult().map(successResult -> {
                        // Without a session token, the redirect still happens but no session
                        // cookie or CSRF token is set.
                        successResult.getSessionToken().ifPresent(token ->
                                setSessionCookie(routingContext, token));
                        com.vmware.vidm.common.vertx.Response.create().status(Response.Status.FOUND)
                                .location(successResult.getDestination())
                                .end(routingContext);
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }).orElseGet(() -> {
                        // The error goes to the router's failure handlers while the returned
                        // future completes normally, so callers see no exceptional completion.
                        routingContext.fail(new IllegalStateException("missing authenticationRequest in loginResponse"));
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    });
                });
    }

    @VisibleForTesting
    protected void setSessionCookie(RoutingContext routingContext, SessionToken token) {
        // When getMaxSessionAge is empty, the cookie gets no Max-Age and the browser keeps it only
        // for its session.
        setCookie(routingContext, SESSION_COOKIE_NAME, token.getToken().getToken(), token.getMaxSessionAge());
        // The CSRF token is derived from the same auth token that the session cookie carries.
        CsrfTokenUtils.addCsrfToken(token.getToken(), routingContext);
    }

    private void setCookie(RoutingContext routingContext, String cookieName, String cookieValue,
                           Optional<Long> maxAgeInSecondsOptional) {
        Cookie cookie = Cookie.cookie(cookieName, cookieValue);
        // Only the exact property value "true" relaxes Secure, and then Secure follows whether
        // this request arrived over TLS. Any other value, or an unset property, always sets
        // Secure.
        if (Boolean.TRUE.toString().equals(System.getProperty(ALLOW_NON_SECURE_COOKIES))) {
            log.warn("Using insecure cookies - this should be only set on DEV and TEST");
            cookie.setSecure(routingContext.request().isSSL());
        } else {
            cookie.setSecure(true);
        }
        cookie.setHttpOnly(true);
        cookie.setPath(DEFAULT_COOKIE_PATH);
        maxAgeInSecondsOptional.ifPresent(cookie::setMaxAge);
        // removeCookie with invalidate=false drops a cookie of the same name already queued on
        // this response without sending an expiring one. The add then yields a single Set-Cookie
        // for the name.
        routingContext.response().removeCookie(cookieName, false);
        routingContext.response().addCookie(cookie);
    }

    public static void clearSessionCookie(RoutingContext routingContext) {
        CookieHelper.clearCookies(routingContext, SESSION_COOKIE_NAME);
    }

    public static void clearAuthStateCookie(RoutingContext routingContext) {
        CookieHelper.clearCookies(routingContext, AUTH_STATE_ID_COOKIE);
    }
}
