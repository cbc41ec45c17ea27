package com.vmware.vidm.common.vertx;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheControlHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(CacheControlHandler.class);
    @Override
    protected void doHandle(RoutingContext routingContext) {
        debugLogAbsoluteURI(routingContext, "Adding the cache control header and expires header to no cache/no store. ");
        MultiMap headers = routingContext.response().headers();
        // Add the cache control header
        headers.add(HttpHeaders.CACHE_CONTROL.toString(), "no-cache, no-store");
        // Add the expires header
        headers.add(HttpHeaders.EXPIRES.toString(), "0");
        //Add pragma header to no-cache
        headers.add("Pragma","no-cache");
        // Continue with the next handler in the chain
        routingContext.next();
    }

}
