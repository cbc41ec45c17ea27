/*
 * Renders the login disclaimer page and reads the consent submission. The consent text is
 * sanitized before the data reaches the base renderer, which exposes it to the template under
 * uiConsentText. parse returns only the request path and the contextId form field.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.FormSubmitData;
import com.vmware.vidm.common.ui.model.LoginDisclaimerData;
import com.vmware.vidm.common.utils.HtmlUtil;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class LoginDisclaimerRenderer extends FreemarkerTemplateRenderer<LoginDisclaimerData> {

    private static final String LOGIN_DISCLAIMER_DATA_KEY = "uiConsentText";
    private static final String TEMPLATE_NAME = "login-disclaimer/login-disclaimer.ftl";
    static final String CONTEXT_ID = "contextId";

    public LoginDisclaimerRenderer() {
        super(TEMPLATE_NAME, LOGIN_DISCLAIMER_DATA_KEY);
    }

    public CompletableFuture<Void> render(RoutingContext routingContext, LoginDisclaimerData loginDisclaimerData) {
        // The sanitized text is written back onto the caller's object, so this must run before
        // renderTemplate puts that object into the context.
        loginDisclaimerData.setConsentText(HtmlUtil.sanitize(loginDisclaimerData.getConsentText()));

        return renderTemplate(routingContext, loginDisclaimerData);
    }

    public FormSubmitData parse(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        return new FormSubmitData(
                request.path(),
                request.getFormAttribute(CONTEXT_ID));
    }
}
