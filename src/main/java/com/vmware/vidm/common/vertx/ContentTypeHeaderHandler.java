package com.vmware.vidm.common.vertx;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a Content-Type response header from the acceptable content type,
 * falling back to the first produced media type
 */
public class ContentTypeHeaderHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(ContentTypeHeaderHandler.class);
    private final String defaultContentType;

    public ContentTypeHeaderHandler(final Set<String> producesMediaTypes) {
        // An empty set is rejected here, so defaultContentType is never null at request time.
        if (producesMediaTypes.isEmpty()) {
            throw new IllegalArgumentException("Handler should not be attached if produces media Types is empty");
        }
        // The default is whichever element the set yields first. Pass an ordered set for a
        // predictable fallback.
        defaultContentType = producesMediaTypes.iterator().next();
    }

    @Override
    protected void doHandle(final RoutingContext routingContext) {
        debugLogAbsoluteURI(routingContext, "Adding Content-Type response header");
        // A null or blank acceptable type falls back to the default. add() appends; Response.end()
        // removes this header when it sets its own type.
        routingContext.response().headers().add(
            "Content-Type",
            Optional.ofNullable(routingContext.getAcceptableContentType())
                .filter(StringUtils::isNotBlank)
                .orElse(defaultContentType));
        // Continue with the next handler in the chain
        routingContext.next();
    }
}
