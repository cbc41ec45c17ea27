/*
 * Renders the username login form and keeps a remembered-username cookie. parse reads the
 * submission, clears the UIN cookie and the older UI and UN cookies, and sets a new UIN cookie
 * only when remember is on. getUserNameFromCookie later reads that cookie back, Base64-decoding it
 * through the base class and then validating the decoded value.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.UserNameFormData;
import com.vmware.vidm.common.ui.model.UserNameFormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNameFormRenderer  extends FreemarkerTemplateRenderer<UserNameFormData> {

    private static final Logger log = LoggerFactory.getLogger(UserNameFormRenderer.class);

    private static final String USERNAME_LOGIN_DATA_KEY = "uiUserNameFormData";
    private static final String TEMPLATE_NAME = "username-form/username-form.ftl";
    static final String FORM_PARAM_REMEMBER_SETTING = "remember";
    static final String USERNAME_FIELD = "username";
    static final String CONTEXT_ID = "contextId";

    /**
     * UIN holds the remembered username, Base64 URL-safe encoded by addCookie; UN and UI are only
     * ever removed here.
     */
    static final String USER_IDENTIFIER_COOKIE_NAME = "UIN";
    static final String LEGACY_USERNAME_COOKIE_NAME = "UN";
    static final String LEGACY_USER_INPUT_COOKIE_NAME = "UI";

    public UserNameFormRenderer() {
        super(TEMPLATE_NAME, USERNAME_LOGIN_DATA_KEY);
    }

    public CompletableFuture<Void> render(RoutingContext routingContext, UserNameFormData userNameFormData) {
        return renderTemplate(routingContext, userNameFormData);
    }

    /**
     * Same as render, but the caller sets the response status instead of the default 200.
     */
    public CompletableFuture<Void> render(RoutingContext routingContext, UserNameFormData userNameFormData, int statusCode) {
        return renderTemplate(routingContext, userNameFormData, statusCode);
    }

    public Optional<String> getUserNameFromCookie(RoutingContext routingContext) {
        try {
            // getCookie already drops a cookie that is not valid Base64 and returns empty. A
            // decoded value that fails validateUserIdentifierCookie throws, and the catch below
            // removes the cookie too.
            return getCookie(routingContext, USER_IDENTIFIER_COOKIE_NAME)
                .map(decodedValue -> cookieValidationRunner
                    .validateUserIdentifierCookie(decodedValue));
        } catch (ConstraintViolationException e) {
            // Remove cookie with invalid value
            log.debug("Cookie {} was invalid, removing from context", USER_IDENTIFIER_COOKIE_NAME);
            routingContext.response().removeCookie(USER_IDENTIFIER_COOKIE_NAME);
            return Optional.empty();
        }

    }

    public UserNameFormSubmitData parse(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        // parseBoolean gives true only for "true" in any letter case, so a missing field or "yes"
        // counts as false.
        Boolean remember = Boolean.parseBoolean(request.getFormAttribute(FORM_PARAM_REMEMBER_SETTING));
        String userNameValue = request.getFormAttribute(USERNAME_FIELD);

        // Remove if any of the existing cookies from context
        removeCookie(routingContext, USER_IDENTIFIER_COOKIE_NAME);
        removeCookie(routingContext, LEGACY_USER_INPUT_COOKIE_NAME);
        removeCookie(routingContext, LEGACY_USERNAME_COOKIE_NAME);

        // The three removals always run first, so a submission without remember, or with a blank
        // username, leaves no username cookie set.
        if (remember && StringUtils.isNotBlank(userNameValue)) {
            addCookie(routingContext, USER_IDENTIFIER_COOKIE_NAME, userNameValue);
        }

        return new UserNameFormSubmitData(
                request.path(),
                request.getFormAttribute(CONTEXT_ID),
                userNameValue,
                remember);
    }

}
