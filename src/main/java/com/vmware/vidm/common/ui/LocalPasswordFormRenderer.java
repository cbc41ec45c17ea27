/*
 * Renders the local password login form and reads what it posts back. render passes the form data
 * to the base renderer, which stores it in the routing context under uiLocalPasswordFormData and
 * fills web/localpassword-form/localpassword-form.ftl with status 200. parse builds the submit
 * data from the posted form fields and the request path.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.LocalPasswordFormData;
import com.vmware.vidm.common.ui.model.LocalPasswordFormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class LocalPasswordFormRenderer extends FreemarkerTemplateRenderer<LocalPasswordFormData> {

    private static final String LOCALPASSWORD_LOGIN_DATA_KEY = "uiLocalPasswordFormData";
    private static final String TEMPLATE_NAME = "localpassword-form/localpassword-form.ftl";

    public LocalPasswordFormRenderer() {
        super(TEMPLATE_NAME, LOCALPASSWORD_LOGIN_DATA_KEY);
    }

    public CompletableFuture<Void> render(RoutingContext routingContext, LocalPasswordFormData localPasswordFormData) {
        return renderTemplate(routingContext, localPasswordFormData);
    }

    /**
     * Copies the loginContext, username, password and numAttempted fields as read, with no checks;
     * numAttempted is passed on as a string.
     */
    public LocalPasswordFormSubmitData parse(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        return new LocalPasswordFormSubmitData(
                request.getFormAttribute("loginContext"),
                request.path(),
                request.getFormAttribute("username"),
                request.getFormAttribute("password"),
                request.getFormAttribute("numAttempted"));
    }
}
