/*
 * Registers the federation service's metadata template with the access control service after the
 * bean is built, and keeps retrying until a call succeeds. The post-construct hook submits the
 * first attempt to the executor, so startup does not wait on the remote call. Each failed attempt
 * logs its cause and schedules the next one after an exponential delay capped by the configured
 * maximum. Success only sets a flag that other threads can read. The metadata is built once in the
 * constructor and reused for every attempt.
 */
package com.vmware.vidm.federation;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.MetadataTemplateElementTO;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.federation.ruleset.RulesetCondition;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AcsMetadataRegistrar {
    private static final Logger log = LoggerFactory.getLogger(AcsMetadataRegistrar.class);
    /**
     * Upper bound on the retry delay, read from a property that defaults to 30; the constructor
     * rejects values below 1.
     */
    private int maxBackoffIntervalSeconds;
    protected IAcsService serviceRegistrationOperations;
    private final List<RulesetCondition> rulesetConditions;

    private final ContextPassingExecutor executor;
    private final ServiceMetadataMedia serviceMetadataMedia;
    /**
     * Written by the thread that completes the registration and read by callers of
     * isMetadataRegistered, so volatile makes the write visible to them; nothing sets it back to
     * false.
     */
    private volatile boolean isMetadataRegistered = false;

    @Autowired
    public AcsMetadataRegistrar(
            IAcsService serviceRegistrationOperations,
            List<RulesetCondition> rulesetConditions,
            @Value("${federation.acs.register.metadata.max.backoff.seconds:30}") int maxBackoffIntervalSeconds,
            @Value("${acs.health.call.grace.period:PT5M}") String acsHealthCallGracePeriod,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {

        if (maxBackoffIntervalSeconds < 1) {
            throw new IllegalArgumentException("Max backoff seconds for acs metadata registration retry is invalid");
        }
        // Duration.parse expects ISO-8601 text such as the default PT5M and throws on malformed
        // input, so a bad property fails bean creation; beyond that, only the sign is checked.
        Duration parsedAcsHealthCallGracePeriod = Duration.parse(acsHealthCallGracePeriod);
        if (parsedAcsHealthCallGracePeriod.isNegative()) {
            throw new IllegalArgumentException("ACS health call grace period is invalid");
        }
        this.serviceRegistrationOperations = serviceRegistrationOperations;
        this.rulesetConditions = rulesetConditions;
        this.maxBackoffIntervalSeconds = maxBackoffIntervalSeconds;
        this.executor = executor;
        // Must follow the assignment of rulesetConditions, because the template reads that field
        // to build its condition keys.
        this.serviceMetadataMedia = predefinedServiceMetadata();
        log.info("Starting AcsMetadataRegistrar with max backoff interval: {}", maxBackoffIntervalSeconds);
    }

    @PostConstruct
    void registerMetadata() {
        checkAcsServiceReadyAndRegisterMetadata();
    }

    /**
     * Registers metadata with ACS asynchronously.
     * If the registration fails, it will retry after some time.
     */
    private void checkAcsServiceReadyAndRegisterMetadata() {
        CompletableFuture.runAsync(() -> registerWithRetry(0), executor);
    }

    private void registerWithRetry(int retryAttempt) {
        log.info("Starting ACS metadata registration, retryAttempt={}", retryAttempt);
        // A failed future skips thenAccept and reaches whenComplete with the exception; a
        // successful one reaches it with ex null, so no retry is scheduled.
        serviceRegistrationOperations.registerService(serviceMetadataMedia).thenAccept(data -> {
                    log.info("ACS metadata registered successfully.");
                    isMetadataRegistered = true;
                }
        ).whenComplete((data, ex) -> {
            if (ex != null) {
                Throwable cause = ExceptionUtils.cleanseTop(ex);
                String message = cause.getMessage();
                // For server errors the response body, read as a string, replaces the exception
                // message in the log; with no response, the text No response body is logged.
                if (cause instanceof HttpServerException) {
                    message = Optional.ofNullable(((HttpServerException) cause).getResponse())
                            .map(resp -> resp.deserialize(String.class))
                            .orElse("No response body");
                }
                int delayInSeconds = getDelaySecondsBeforeNextRetry(retryAttempt);
                log.error("Failed to register metadata with ACS: {}, will retry again in {} seconds",
                        message, delayInSeconds, cause
                );
                // Each retry runs as a new asynchronous task on a DelayedExecutor built from the
                // delay and the shared executor, and the attempt counter grows by one each time.
                CompletableFuture.runAsync(() -> registerWithRetry(retryAttempt + 1),
                        new DelayedExecutor(delayInSeconds, TimeUnit.SECONDS, executor));
            }
        });
    }

    public boolean isMetadataRegistered() {
        return isMetadataRegistered;
    }

    @VisibleForTesting
    protected int getDelaySecondsBeforeNextRetry(int retryAttempt) {
        // Attempts 0 through 5 give 1, 2, 4, 8, 16 and 32 seconds, each capped by the maximum, so
        // with the default 30 the sixth delay becomes 30. From attempt 6 on, the maximum is
        // returned directly, which keeps the shift away from counts where 1 << n would overflow or
        // wrap.
        return retryAttempt > 5 ? maxBackoffIntervalSeconds : Math.min(1 << retryAttempt, maxBackoffIntervalSeconds);
    }

    /**
     * Builds the federation service metadata that will be used for metadata registration.
     * @return federation service metadata that is registered on ACS
     */
    private ServiceMetadataMedia predefinedServiceMetadata() {
        return new ServiceMetadataMedia()
                .withServiceName("federation")
                .withServicePrefix("fed")
                .withMetadataTemplate(Arrays.asList(
                        new MetadataTemplateElementTO()
                                .withActions(Arrays.asList("fed:*"))
                                .withResources(Arrays.asList("vrn:fed:*"))
                                .withConditionKeys(rulesetConditions.stream()
                                        .map(RulesetCondition::getMetadataAttributeName)
                                        .collect(Collectors.toList())
                                )
                ));
    }
}
