/*
 * Runs the IdP status refresh on a fixed-rate Spring schedule, gated by a property that defaults
 * to off. Each tick either skips, or claims a shared atomic flag and starts the asynchronous
 * update from IdentityProviderStatusService. The flag is released only when that future completes
 * or when starting it throws, so runs started by this bean never overlap.
 */
package com.vmware.vidm.federation.idp.scheduler;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.idp.IdentityProviderStatusService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Schedules the IdP status update job at a fixed rate.
 */
@Component
public class IdentityProviderStatusScheduler {
    private static final Logger log = LoggerFactory.getLogger(IdentityProviderStatusScheduler.class);

    @Value("${federation.scheduler.idp.status.update.enable:false}")
    private boolean enableSchedulerIdpStatusUpdate;

    /**
     * Shared between scheduler ticks and the future's completion callback; it is true from a
     * successful compareAndSet until the job finishes, so a tick arriving meanwhile does nothing.
     */
    private final AtomicBoolean isJobRunning = new AtomicBoolean(false);
    private final IdentityProviderStatusService identityProviderStatusService;

    @Autowired
    public IdentityProviderStatusScheduler(IdentityProviderStatusService identityProviderStatusService) {
        this.identityProviderStatusService = identityProviderStatusService;
    }

    /**
     * Start the idp status update job
     */
    @Scheduled(fixedRateString = "${federation.scheduler.idp.status.update.fixedRate:300000}") // 5 min by default
    public void scheduleIdpsStatusUpdate() {
        // With the property at its default of false, every tick only logs this line and returns.
        if (!enableSchedulerIdpStatusUpdate) {
            log.info("The IdP status update job is disabled");
            return;
        }
        // Starts job only if previous job is not running
        if (isJobRunning.compareAndSet(false, true)) {
            try {
                log.info("Starting asynchronous IdP status update job");
                // The call returns a future at once, so this try block only catches failures while
                // starting the job, not failures inside it.
                CompletableFuture<String> statusUpdateJob = identityProviderStatusService.updateIdpStatuses();

                // whenComplete runs on success and on failure alike, so the flag is reset even
                // when the future or the logging stage completes exceptionally.
                statusUpdateJob.thenApply(message -> {
                    log.info("Finished IdP status update job with message: {}", message);
                    return message;
                }).whenComplete((message, throwable) -> isJobRunning.set(false));
            } catch (Exception exception) {
                Throwable cause = ExceptionUtils.cleanseTop(exception);
                log.error("Failed to update IdP status. Unexpected exception ", cause);
                // Without this reset, a failed start would leave the flag true and block every
                // later run.
                isJobRunning.set(false);
            }
        }
    }

}
