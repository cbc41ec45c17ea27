/*
 * Applies CSRF checks to requests whose auth token did not come from a header. doHandle reads the
 * parsed token and its source from the routing context and, if no token is there, parses the HZN
 * cookie itself. When a token is found and isCsrfCheckPassed accepts the request, CsrfTokenUtils
 * issues the CSRF token to the client; otherwise the AUTH_TOKEN_FROM_REQUEST entry is removed from
 * the context. Header-sourced tokens skip the check entirely.
 */
package com.vmware.vidm.common.vertx.csrf;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.auth.AuthTokenAndSource;
import com.vmware.vidm.common.vertx.auth.AuthTokenParsingHandler;
import com.vmware.vidm.common.vertx.auth.AuthTokenRequestUtil;
import com.vmware.vidm.common.vertx.auth.AuthTokenSource;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;

public class CsrfProtectionHandler extends AbstractRoutingContextHandler {

    /**
     * When true, isCsrfCheckPassed accepts every request, so the CSRF token is still issued but
     * never verified.
     */
    private final boolean csrfProtectionDisabled;

    public CsrfProtectionHandler(final boolean csrfProtectionDisabled) {
        this.csrfProtectionDisabled = csrfProtectionDisabled;
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {
        Optional<AuthTokenAndSource> optionalAuthTokenAndSource =
                AuthTokenParsingHandler.getFromContext(routingContext);
        // The check runs unless the token came from a header; it also runs when no token was
        // parsed at all, since a cookie may still carry one.
        if (!optionalAuthTokenAndSource.map(AuthTokenAndSource::getSource)
                .filter(AuthTokenSource.HEADER::equals)
                .isPresent()) {
            Optional<AuthToken> optionalAuthTokenFromCookie = optionalAuthTokenAndSource
                    .map(AuthTokenAndSource::getAuthToken);
            // No token was parsed upstream, so the HZN cookie is parsed here; an invalid cookie
            // yields empty and the request passes with no CSRF action.
            if (!optionalAuthTokenFromCookie.isPresent()) {
                optionalAuthTokenFromCookie = getTokenFromHznCookie(routingContext);
            }
            if (optionalAuthTokenFromCookie.isPresent()) {
                final AuthToken authToken = optionalAuthTokenFromCookie.get();
                boolean isCsrfCheckPassed = isCsrfCheckPassed(routingContext, authToken);
                if (isCsrfCheckPassed) {
                    // If a request is made with a valid auth token but without a csrfToken, subsequent requests need
                    // to be sent with the csrfToken
                    CsrfTokenUtils.addCsrfToken(optionalAuthTokenFromCookie.get(), routingContext);
                } else {
                    log.debug("CSRF check failed. AuthToken discarded");
                    // Drops the context entry under this key so later handlers do not get the
                    // token from it; the request still proceeds.
                    routingContext.remove("AUTH_TOKEN_FROM_REQUEST");
                }
            }
        }
        // Reached on every path, a failed check included; this handler never ends the response
        // itself.
        routingContext.next();
    }

    /**
     * Checks in order: the disabled flag, then whether the method needs a token, then the token
     * value. Only a POST, PUT, PATCH or DELETE request with a wrong or missing token returns
     * false.
     */
    private boolean isCsrfCheckPassed(final RoutingContext routingContext, final AuthToken authToken) {
        if (csrfProtectionDisabled) {
            if (log.isDebugEnabled()) {
                log.debug("CSRF check disabled [Method: {}, Path:{}]", routingContext.request().method(),
                        routingContext.request().path());
                         }
            return true;
        }
        // Methods other than POST, PUT, PATCH and DELETE pass without a token.
        if (!CsrfTokenUtils.isCsrfTokenValidationRequired(routingContext.request().method())) {
            if (log.isDebugEnabled()) {
                log.debug("CSRF check not required [Method: {}, Path:{}]", routingContext.request().method(),
                        routingContext.request().path());
            }
            return true;
        }
        if (CsrfTokenUtils.isValidCsrfToken(authToken, routingContext.request())) {
            if (log.isDebugEnabled()) {
                log.debug("CSRF check passed [Method: {}, Path:{}]", routingContext.request().method(),
                        routingContext.request().path());
            }
            return true;
        }
        // Logs only the token id alongside the method and path.
        log.warn("CSRF check failed. [Method: {}, Path:{}, TokenId:{}]", routingContext.request()
                .method(), routingContext.request().path(), authToken.getTokenId());
        return false;
    }

    /**
     * Builds an AuthToken from the HZN cookie. A parse failure or any other runtime exception is
     * logged and gives empty, so cookie problems never fail the request here.
     */
    private Optional<AuthToken> getTokenFromHznCookie(RoutingContext context) {
        try {
            return AuthTokenRequestUtil.getHznCookie(context).map(AuthToken::new);
            } catch (AuthTokenException e) {
            log.warn("Invalid HZN cookie value received");
        } catch (RuntimeException e){
            log.warn("Unexpected runtime exception when parsing token", e);
        }
        return Optional.empty();
    }
}
