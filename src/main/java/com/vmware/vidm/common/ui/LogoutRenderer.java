package com.vmware.vidm.common.ui;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class LogoutRenderer extends FreemarkerTemplateRenderer<Object> {

    private static final String LOGOUT_DATA_KEY = "Logout";
    private static final String TEMPLATE_NAME = "logout/logout.ftl";

    public LogoutRenderer() {
        super(TEMPLATE_NAME, LOGOUT_DATA_KEY);
    }

    /**
     * Render the logout template.
     * @param routingContext
     *            the context for the Vert.x web request
     * @return a {@link CompletableFuture} that completes when the logout template has been generated and egressed
     * to the client
     */
    public CompletableFuture<Void> render(RoutingContext routingContext) {
        // The logout page needs no data, so a plain Object fills the data slot, and its context id
        // logs as empty.
        return renderTemplate(routingContext, new Object());
    }
}
