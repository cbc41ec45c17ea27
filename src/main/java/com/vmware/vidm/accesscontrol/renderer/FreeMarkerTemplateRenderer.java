/*
 * Renders a named HTML template for a Vert.x request: it exposes the message wrapper to the
 * template through the routing context, hands that context to the injected template engine, and
 * writes the rendered text as the response body.
 */
package com.vmware.vidm.accesscontrol.renderer;

import com.vmware.vidm.accesscontrol.exceptions.TemplateRenderingException;

import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.common.template.TemplateEngine;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FreeMarkerTemplateRenderer {

    private static final Logger log = LoggerFactory.getLogger(FreeMarkerTemplateRenderer.class);

    /**
     * Prefix joined to every template name passed to render; for example the name "page" resolves
     * to "acs/page".
     */
    public static final String TEMPLATE_BASE_PATH = "acs/";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String TEXT_HTML = "text/html";

    @Autowired
    private MessageResourceWrapper messageResourceWrapper;

    @Autowired
    private TemplateEngine engine;

    public void render(RoutingContext routingContext, String template) {

        // Stored on the routing context, not in the model map, so templates reach the wrapper
        // through the single "context" entry of the model.
        routingContext.put("resource", messageResourceWrapper);

        Map<String, Object> context = new HashMap<>();
        context.put("context", routingContext);

        engine.render(context, TEMPLATE_BASE_PATH + template, res -> {
            if (res.succeeded()) {
                routingContext.response().putHeader(CONTENT_TYPE, TEXT_HTML).end(res.result().toString());
            } else {
                log.error("Operation failed due to: ",res.cause());
                throw new TemplateRenderingException("render.failed");
            }
        });
    }
}
