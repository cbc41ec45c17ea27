package com.vmware.vidm.common.vertx.http;

import io.vertx.ext.web.Router;

/**
 * Implemented by a verticle that serves HTTP, so others can reach the Vert.x router it built.
 */
public interface VertxHttpBridge {

    /**
     * The router of the verticle's HTTP server; null until the verticle has built it.
     */
    Router getVertxRouter();
}
