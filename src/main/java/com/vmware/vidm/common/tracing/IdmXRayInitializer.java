/*
 * Builds and installs the process-wide X-Ray recorder on a single background thread, using
 * sampling rules derived from a URL-to-use-case map and a trace configuration. A status field
 * shared between that thread and callers moves from NOT_STARTED to IN_PROGRESS to COMPLETED. If a
 * first-time configuration fails, the status returns to NOT_STARTED so a later call can retry. The
 * first-time path is skipped unless the status is NOT_STARTED, while reconfiguration always
 * rebuilds and replaces the global recorder. getGlobalRecorder throws until the status is
 * COMPLETED.
 */
package com.vmware.vidm.common.tracing;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.AWSXRayRecorderBuilder;
import com.amazonaws.xray.plugins.EC2Plugin;
import com.amazonaws.xray.strategy.IgnoreErrorContextMissingStrategy;
import com.amazonaws.xray.strategy.sampling.LocalizedSamplingStrategy;
import com.amazonaws.xray.strategy.sampling.SamplingStrategy;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.tracing.config.TraceConfig;
import com.vmware.vidm.common.tracing.config.TraceConfigUtil;
import com.vmware.vidm.common.tracing.http.IdmXRayHttpInstrumentor;
import com.vmware.vidm.common.tracing.strategy.sampling.JsonSamplingStrategy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdmXRayInitializer configures the XRay global recorder asynchronously: "configAWSXRayAsync" performs the
 * first configuration, "reConfigAWSXRayAsync" applies later changes.
 */
public class IdmXRayInitializer {
    //By default, one request per second is traced, plus 5% of the remaining requests.
    //By default , we don't record /system/health traces.
    public static  String DEFAULT_SAMPLING_RULE = "{\n" +
            "  \"version\": 1,\n" +
            "  \"default\": {\n" +
            "    \"fixed_target\": 1,\n" +
            "    \"rate\": 0.05\n" +
            "  }, \n" +
            " \"rules\": [\n" +
            "    {\n" +
            "      \"description\": \"Rule Not to Trace Health check\",\n" +
            "      \"service_name\": \"*\",\n" +
            "      \"http_method\": \"*\",\n" +
            "      \"url_path\": \"/*/API/*/REST/system/health\",\n" +
            "      \"fixed_target\": 0,\n" +
            "      \"rate\": 0.0\n" +
            "    }]}";

    private static final Logger log = LoggerFactory.getLogger(IdmXRayInitializer.class);
    private static final URL DEFAULT_RULES_URL;

    static {
        // Points at the default sampling rules bundled in the X-Ray SDK jar; getResource yields
        // null if that resource is absent.
        DEFAULT_RULES_URL = LocalizedSamplingStrategy.class.getResource("/com/amazonaws/xray/strategy/sampling/DefaultSamplingRules.json");
    }

    /**
     * volatile because the executor thread writes it and other threads read it through
     * isInitialized.
     */
    private volatile IdmXRayInitializer.InitializationStatus initializationStatus;
    /**
     * A single-thread executor runs configuration tasks one at a time in submission order, so a
     * reconfiguration submitted after the first configuration runs after it.
     */
    private Executor executor;
    private IdmXRayHttpInstrumentor idmXRayHttpInstrumentor;
    /**
     * Reflects the most recently applied TraceConfig; volatile for the same cross-thread reads as
     * the status.
     */
    private volatile boolean isTraceEnabled;
    /**
     * When true, the recorder is built without the EC2 plugin; it only affects configuration runs
     * that start after it is set.
     */
    private boolean skipEC2Plugin = false;
    public IdmXRayInitializer(IdmXRayHttpInstrumentor idmXRayHttpInstrumentor) {
        this.initializationStatus = IdmXRayInitializer.InitializationStatus.NOT_STARTED;
        this.executor = Executors.newSingleThreadExecutor();
        this.idmXRayHttpInstrumentor = idmXRayHttpInstrumentor;
    }


    /**
     * This method returns the completable future that configures the aws xray recorder the first time;
     * it does nothing if configuration is already in progress or completed.
     *
     * @param urlUseCaseMap map of urls to use cases used to build the sampling rules
     * @param traceConfig   trace configuration
     * @return CompletableFuture<Void>
     */
    public synchronized CompletableFuture<Void>  configAWSXRayAsync(Map<String, String> urlUseCaseMap, final TraceConfig traceConfig) {
        // synchronized only guards submitting the task; the status check and change run later on
        // the executor, whose single thread keeps them from overlapping.
        return CompletableFuture.runAsync(() -> {
            if (isInitializationNotStarted()) {
                log.info("IdmXRayInitialization is about to be configured first time ...");
                // Set before building so that configAWSXRayInternal can tell a first-time failure
                // from a failed reconfiguration.
                this.initializationStatus = IdmXRayInitializer.InitializationStatus.IN_PROGRESS;
                this.isTraceEnabled = traceConfig.isEnabled();
                log.debug("Initialization status = {}",this.initializationStatus);
                log.debug("isTraceEnabled = {} ", this.isTraceEnabled);
                log.debug("traceConfig object = {}",traceConfig.toString());
                log.debug("urlCaseMap isEmpty = {}",urlUseCaseMap.isEmpty());
                log.debug("urlCaseMap size = {}",urlUseCaseMap.size());
                urlUseCaseMap.entrySet().stream().forEach((e) ->{log.debug("Key = {}, Value = {}", e.getKey(), e.getValue());});
                try {
                    configAWSXRayInternal(TraceConfigUtil.toXRaySamplingRules(urlUseCaseMap, traceConfig));
                } catch (RuntimeException e) {
                    // Only failures in converting the rules reach here, because
                    // configAWSXRayInternal catches its own exceptions; the status is reset for a
                    // retry and the rethrow completes the returned future exceptionally.
                    this.initializationStatus = IdmXRayInitializer.InitializationStatus.NOT_STARTED;
                    throw e;
                }
            } else {
                log.info("IdmXRayInitialization is in progress or completed...");
            }
        }, executor);
    }

    /**
     * This method returns the completable future to reconfigure the aws xray recorder with new sampling rules.
     *
     * @param urlUseCaseMap map of urls to use cases used to build the sampling rules
     * @param traceConfig   trace configuration
     *
     * @return CompletableFuture<Void>
     */
    public CompletableFuture<Void> reConfigAWSXRayAsync(Map<String, String> urlUseCaseMap, final TraceConfig traceConfig){
        return CompletableFuture.runAsync(() -> {
            log.info("IdmXRayInitialization is about to be reconfigured...");
            // No status check is made, so this can run before any first-time configuration and, on
            // success, sets the status to COMPLETED.
            this.isTraceEnabled = traceConfig.isEnabled();
            configAWSXRayInternal(TraceConfigUtil.toXRaySamplingRules(urlUseCaseMap, traceConfig));
        }, executor);
    }

    /**
     * The method returns XRay global instance object.
     *
     * @return AWSXRayRecorder
     */
    public AWSXRayRecorder getGlobalRecorder() {
        // Throws rather than returning a recorder while configuration is not started, in progress,
        // or failed.
        if (isInitialized() ) {
            return AWSXRay.getGlobalRecorder();
        }

        throw new IllegalStateException("XRay is not completely initialized. Please invoke configAWSXRayAsync(IdmXRayConfiguration) before obtaining getGlobalRecorder.");

    }

    /**
     * This method indicates whether the XRay has been configured.
     *
     * @return boolean
     */
    public boolean isInitialized() {
        return this.initializationStatus == IdmXRayInitializer.InitializationStatus.COMPLETED;
    }

    public IdmXRayHttpInstrumentor getIdmXRayHttpInstrumentor() {
        return this.idmXRayHttpInstrumentor;
    }

    /**
     * This method configures the global XRay recorder with custom Xray json sampling strategy input.
     *
     * @param idmXRaySamplingRules   sampling rules in JSON form
     */
    @VisibleForTesting
    synchronized void configAWSXRayInternal(String idmXRaySamplingRules) {
        log.info("IdmXRayInitialization is in progress...");
        try {
            // An exception from parsing the rules or building the recorder skips
            // setGlobalRecorder, leaving the previous global recorder in place.
            SamplingStrategy samplingStrategy = new JsonSamplingStrategy(idmXRaySamplingRules);
            AWSXRayRecorderBuilder builder = AWSXRayRecorderBuilder
                    .standard()
                    .withContextMissingStrategy(new IgnoreErrorContextMissingStrategy())
                    .withSamplingStrategy(samplingStrategy);
            if (!skipEC2Plugin) {
                builder.withPlugin(new EC2Plugin());
            }
            AWSXRay.setGlobalRecorder(builder.build());

            this.initializationStatus = InitializationStatus.COMPLETED;
            log.info("IdmXRayInitialization is completed...");
        } catch (Exception e) {
            // Only a first-time failure resets to NOT_STARTED; any other status is left as it is,
            // so a failed reconfiguration keeps COMPLETED and the earlier recorder stays in use.
            if (this.initializationStatus == InitializationStatus.IN_PROGRESS) {
                this.initializationStatus = InitializationStatus.NOT_STARTED;
                log.error("Error creating XRay global recorder with config. ", e);
            } else {
                log.error("Error during re-configuration of XRay global recorder", e);
            }
        }
    }
    public boolean isTraceEnabled(){
        return this.isTraceEnabled;
    }

    public void setSkipEC2Plugin(boolean skipEC2Plugin) {
        this.skipEC2Plugin = skipEC2Plugin;
    }

    private boolean isInitializationNotStarted() {
        return this.initializationStatus == IdmXRayInitializer.InitializationStatus.NOT_STARTED;
    }

    private SamplingStrategy createSamplingStrategy(String path) {
        SamplingStrategy samplingStrategy;
        try {
            // A malformed path falls back to the SDK's bundled default rules instead of failing.
            samplingStrategy = new LocalizedSamplingStrategy(new URL(path));
        } catch (MalformedURLException me) {
            log.error("Error to construct local sampling file URL {} ", path, me);
            samplingStrategy = new LocalizedSamplingStrategy(IdmXRayInitializer.DEFAULT_RULES_URL);
        }
        return samplingStrategy;
    }

    @VisibleForTesting
    void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @VisibleForTesting
    void setIdmXRayHttpInstrumentor(IdmXRayHttpInstrumentor instrumentor) {
        this.idmXRayHttpInstrumentor = instrumentor;
    }
    @VisibleForTesting
    void setInitializationStatus(InitializationStatus initializationStatus) {
        this.initializationStatus = initializationStatus;
    }


    /**
     * Lifecycle of the first-time configuration, kept in initializationStatus.
     */
    enum InitializationStatus {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED
    }
}
