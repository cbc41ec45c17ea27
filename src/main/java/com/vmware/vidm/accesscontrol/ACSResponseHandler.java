/*
 * Renders a response page: the RenderResponse is stored in the Vert.x routing context under its
 * own message key, then the same context and the response's template go to the injected FreeMarker
 * renderer.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.renderer.FreeMarkerTemplateRenderer;
import com.vmware.vidm.accesscontrol.response.RenderResponse;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ACSResponseHandler {

    private static final Logger log = LoggerFactory.getLogger(ACSResponseHandler.class);
    @Autowired
    private FreeMarkerTemplateRenderer templateRenderer;

    @TraceSubsegment
    public void doRender(RoutingContext routingContext, final RenderResponse renderResponse) {
        log.debug("message key : {}", renderResponse.getMessageKey());
        // Stored before the render call, so the context handed to the renderer already holds the
        // response under its message key; putting an existing key replaces the earlier value.
        routingContext.put(renderResponse.getMessageKey(), renderResponse);
        templateRenderer.render(routingContext, renderResponse.getTemplate());
    }
}
