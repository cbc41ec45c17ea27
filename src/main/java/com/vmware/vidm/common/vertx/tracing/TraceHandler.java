package com.vmware.vidm.common.vertx.tracing;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.entities.Entity;
import com.amazonaws.xray.entities.EntityImpl;
import com.amazonaws.xray.entities.TraceHeader;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextHolder;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.tracing.IdmXRayInitializer;
import com.vmware.vidm.common.tracing.config.TraceConfig;
import com.vmware.vidm.common.tracing.config.provider.TraceConfigProvider;
import com.vmware.vidm.common.tracing.context.TraceEntityHolder;
import com.vmware.vidm.common.tracing.http.IdmXRayHttpInstrumentor;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.Response;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler that traces requests with AWS X-Ray, annotating each trace with the tenant
 * and the use case associated with this handler.
 * Tracing is skipped unless trace is enabled and the X-Ray initializer is initialized.
 */
public class TraceHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(TraceHandler.class);

    /**
     * A single thread runs X-Ray configuration, so successive configuration calls never run
     * concurrently.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    @Autowired
    private TraceConfigProvider traceConfigProvider;

    @Autowired
    private IdmXRayInitializer xRayInitializer;

    private RequestResponseConverter converter = new RequestResponseConverter();

    /**
     * The use case associated with this handler.
     */
    private String useCase;

    /**
     * Create a trace handler.
     * @param useCase the use case associated with the handler
     */
    public TraceHandler(final String useCase) {
        this.useCase = useCase;
    }

    /**
     * Update the trace sampling rules from the URL to use case map and the current {@link TraceConfig}.
     *
     * @param urlUseCaseMap URL to use case map of the subcontext
     * @return <tt>CompletableFuture</tt> for this method
     */
    public CompletableFuture<Void> configTraceSamplingRulesAsync(final Map<String, String> urlUseCaseMap) {
        // Errors are logged and swallowed, so the returned future always completes normally with
        // null.
        return traceConfigProvider.getConfigurationAsync()
                .thenComposeAsync(traceConfig -> xRayInitializer.configAWSXRayAsync(urlUseCaseMap, traceConfig), executor)
                .exceptionally(throwable -> {
                    log.error("Exception occurred during configuring AWS XRay.", ExceptionUtils.cleanse(throwable));
                    return null;
                });
    }

    @Override
    public void doHandle(final RoutingContext routingContext) {
        debugLogAbsoluteURI(routingContext, "");

        // When tracing is skipped, no trace header is added and no end handler is registered.
        if (!xRayInitializer.isTraceEnabled() || !xRayInitializer.isInitialized()) {
            log.debug("Skip tracing because isTraceEnabled: {}, isXRayInitialized {}",
                    xRayInitializer.isTraceEnabled(),
                    xRayInitializer.isInitialized());
            // skip using XRay to instrument as traceEnabled is false or it is not initialized properly
            routingContext.next();
            return;
        }

        final IdmXRayHttpInstrumentor idmXRayHttpInstrumentor = xRayInitializer.getIdmXRayHttpInstrumentor();

        // Add use case to the annotations
        final Map<String, Object> xRayAnnotations = new HashMap<>(2);

        RequestContext requestContext = routingContext.get(RequestContextHolder.class.getName());
        // TenantId is annotated only when a request context exists.
        if (requestContext != null) {
            xRayAnnotations.put("TenantId", requestContext.getTenantId());
        }
        xRayAnnotations.put("UseCase", useCase);

        // Stays empty if preProcess throws, which keeps the trace header off the response.
        String responseTraceHeader = "";

        try {
            responseTraceHeader = idmXRayHttpInstrumentor.preProcess(converter.from(routingContext.request()), converter.from(routingContext.response()), xRayAnnotations, null);

            log.info("[doHandle] responseTraceHeader : {}.", responseTraceHeader);
            // The root trace id is parsed from the returned header. A parse failure is caught
            // below so the request continues.
            if (requestContext != null) {
                RequestContextThreadLocal.set(requestContext.withTraceId(TraceHeader.fromString(responseTraceHeader).getRootTraceId().toString()));
            }
        } catch (IllegalArgumentException exception) {
            log.warn("Could not set trace Id in request context thread local because of error: ", exception);
        }

        // Add the traceId to the reply so that it can be used by the sender for debugging (and support).
        if (!StringUtils.isBlank(responseTraceHeader)) {
            // Set before next(), so the header goes out with whatever response downstream writes.
            routingContext.response().headers().set("X-Amzn-Trace-Id", responseTraceHeader);
        }

        // Post-process the trace once the response has ended
        routingContext.response().endHandler(
                discard -> postProcess(routingContext, routingContext.get(Response.Failure.VIDM_REST_FAILURE)));
        // Registered before next(), so post-processing runs even when downstream ends the response
        // synchronously.
        routingContext.next();
    }
    
    /** This method orchestrates post processing of traces.
     * It is called from the response end handler.
     *
     * @param routingContext the routing context of the request
     * @param t the failure of the request, if any
     */
    @VisibleForTesting
    void postProcess(final RoutingContext routingContext, @Nullable Throwable t) {

        if (log.isDebugEnabled())
        {
            log.debug( "TraceHandler post process (after async processing):\n {} ",
                    routingContext.request().absoluteURI());
        }

        // The state is checked again at response end. If tracing was turned off meanwhile, the
        // segment opened by preProcess is not post-processed.
        if(!canProceedWithTracing()) {
            if (log.isDebugEnabled())
            {
                log.debug( "Skip tracing because isTraceEnabled: {}, isXRayInitialized {}",
                        xRayInitializer.isTraceEnabled(), xRayInitializer.isInitialized());
            }
            return;
        }

        final IdmXRayHttpInstrumentor idmXRayHttpInstrumentor = xRayInitializer.getIdmXRayHttpInstrumentor();

        // restore the current trace entity on the global recorder if it is an EntityImpl
        Entity entity = AWSXRay.getTraceEntity();
        // The end handler may run where the recorder has no current entity. Only an EntityImpl is
        // put back on the global recorder.
        if (entity instanceof EntityImpl)
        {
            // json object impacts performance - only log when debug is ON
            if (log.isDebugEnabled())
            {
                log.debug("XRay Trace json string before the trace closes:\n {} ", JsonObject.mapFrom((EntityImpl)entity));
            }
            AWSXRay.getGlobalRecorder().setTraceEntity(entity);
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Object from TraceEntityHolder is {}", entity == null?"null":entity.getClass().getName());
            }
        }

        // record the failure, if any
        if (t != null)
        {
            // The exception is attached before postProcess closes the segment.
            idmXRayHttpInstrumentor.addExceptionToSegment(t);
        }

        // During the rest call, IdmXRayHttpInstrumentor executed preProcess.
        // Therefore make sure IdmXRayHttpInstrumentor.postProcess is executed too.
        idmXRayHttpInstrumentor.postProcess(converter.from(routingContext.response()));

        // remove, in the very end
        routingContext.remove(TraceEntityHolder.class.getName());
    }

    /**
     * SetXRayInitializer - for UT purposes only
     * @param idmXRayInitializer
     */
    @VisibleForTesting
    void setXRayInitializer(IdmXRayInitializer idmXRayInitializer) {
        xRayInitializer = idmXRayInitializer;
    }

    /**
     * SetConverter - for UT purposes only
     * @param converter
     */
    @VisibleForTesting
    void setConverter(RequestResponseConverter converter) {
        this.converter = converter;
    }

    /**
     * SetTraceConfigProvider - for UT purposes only
     * @param traceConfigProvider
     */
    @VisibleForTesting
    void setTraceConfigProvider(TraceConfigProvider traceConfigProvider) {
        this.traceConfigProvider = traceConfigProvider;
    }

    /**
     * Get the use case associated with this handler.
     * @return use case
     */
    public String getUseCase()
    {
        return useCase;
    }

    /**
     * Returns true if following criteria met:
     *  => xRayInitializer.isTraceEnabled
     *  && xRayInitializer.isInitialized;
     *  else false
     */
    private boolean canProceedWithTracing()
    {
        // The same condition doHandle uses to decide whether to instrument.
        return xRayInitializer.isTraceEnabled() && xRayInitializer.isInitialized();
    }
}
