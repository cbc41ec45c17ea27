package com.vmware.vidm.common.vertx;

import io.vertx.core.http.HttpServerRequest;

//
// This class allows the access to the getUnvalidatedHeader() function of the RoutingContextWrapper.HttpServerRequestWrapper class
//
public class UnvalidatedHeaderBypass {
  public String getUnvalidatedHeader(final HttpServerRequest request, final String headerName) {
    // Only works for the wrapper type; any other request implementation throws ClassCastException.
    return ((AbstractRoutingContextHandler.RoutingContextWrapper.HttpServerRequestWrapper) request)
        .getUnvalidatedHeader(headerName);
  }
}
