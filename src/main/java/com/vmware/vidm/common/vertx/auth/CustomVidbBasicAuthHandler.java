package com.vmware.vidm.common.vertx.auth;

import com.vmware.vidm.common.http.client.BasicCredentials;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.ExecutionException;

/**
 * Custom provider of an auth token for basic auth credentials.
 */
public interface CustomVidbBasicAuthHandler {
    /**
     * Takes the context first and parsed credentials. By contrast, VidbBasicAuthHandler is called
     * with tenant id first and the raw credential string.
     */
    String getAuthToken(RoutingContext context,  String tenantId, BasicCredentials basicCredentials) throws InterruptedException, ExecutionException;
}
