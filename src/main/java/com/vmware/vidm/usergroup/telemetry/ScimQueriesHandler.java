/*
 * Counts each request passing through this Vert.x route by bumping the SCIM query counter on the
 * injected executor. The request is handed on to the next handler without waiting for the count.
 */
package com.vmware.vidm.usergroup.telemetry;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScimQueriesHandler implements Handler<RoutingContext> {
    private final TelemetryCollector telemetryCollector;
    private final Executor executor;

    @Autowired
    public ScimQueriesHandler(TelemetryCollector telemetryCollector,
        @Qualifier("businessOperationsExecutorUgs") Executor executor) {
        this.telemetryCollector = telemetryCollector;
        this.executor = executor;
    }

    @Override
    public void handle(RoutingContext event) {
        CompletableFuture.runAsync(telemetryCollector::incrementScimQueriesCount, executor);
        // Runs right after scheduling, so routing never waits on the counter, and a failed
        // increment stays inside the discarded future.
        event.next();
    }
}
