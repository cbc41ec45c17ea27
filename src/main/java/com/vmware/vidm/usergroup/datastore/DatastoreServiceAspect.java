/*
 * Wraps every public method of AbstractRdsDataService and its subclasses that returns a
 * CompletableFuture, so the call and its logging run on the database executor. A debug line is
 * written first, then the real method is invoked, then the outcome is logged. Optimistic-locking
 * and data-integrity failures are logged as warnings. Any other failure is logged as an error and
 * counted through MetricsPublisherService. The caller gets back a future that completes with the
 * wrapped method's own result or failure.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.usergroup.datastore.exception.UserGroupDataIntegrityException;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Aspect to debug AbstractRdsDataService
 */
@Aspect
@EnableAspectJAutoProxy
@Configuration
public class DatastoreServiceAspect {

    private Logger logger = LoggerFactory.getLogger(DatastoreServiceAspect.class);

    /**
     * Shared by the start log step and the proceed step, so the wrapped method is invoked on the
     * "dbOperationsExecutor" thread pool and not on the caller's thread.
     */
    private ContextPassingExecutor executor;
    private MetricsPublisherService metricsPublisherService;

    @Autowired
    DatastoreServiceAspect(MetricsPublisherService metricsPublisherService,
                           @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.metricsPublisherService = metricsPublisherService;
        this.executor = executor;
    }

    /**
     * Interceptor for all the public API of AbstractRdsDataService
     * It can be used for logging/debugging.
     */
    @Around("within(com.vmware.vidm.usergroup.datastore.AbstractRdsDataService+) && "
            + "execution(public java.util.concurrent.CompletableFuture *.*(..))")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // The pointcut only matches methods returning CompletableFuture, which is why the cast
        // below holds. whenComplete passes the original result or exception through to the
        // returned future unchanged.
        return CompletableFutures.runAsync(() -> logDebug(true, proceedingJoinPoint), this.executor)
                .thenComposeAsync(none -> {
                    try {
                        // A synchronous throw from proceed is handed to CompletableFutures.failed,
                        // so the error flows down the chain to whenComplete instead of escaping
                        // this lambda.
                        return (CompletableFuture<Object>) proceedingJoinPoint.proceed();
                    } catch (Throwable throwable) {
                        return CompletableFutures.failed(throwable);
                    }
                }, this.executor)
                .whenComplete((r, ex) -> {
                    if (ex != null) {
                        // The error is passed through ExceptionUtils.cleanseTop before being
                        // classified, so the instanceof checks below see the cleansed exception,
                        // not the one the future delivered.
                        Throwable cleansedException = ExceptionUtils.cleanseTop(ex);
                        String methodDescription = proceedingJoinPoint.getSignature().toString();
                        // These two types are treated as expected conflicts: they are logged at
                        // warn level without a stack trace, and no metric is published.
                        if (cleansedException instanceof OptimisticLockingException
                                || cleansedException instanceof UserGroupDataIntegrityException) {
                            logger.warn("{} in data service. Method: {}. Exception: {}",
                                    cleansedException.getClass().getSimpleName(), methodDescription, cleansedException.toString());
                        } else {
                            logger.error("Unexpected exception in data service. Method: {}. Stack trace:", methodDescription, cleansedException);
                            metricsPublisherService.publishDatastoreExceptionMetric();
                        }
                    }
                    // Runs on success and on failure alike, so each debug "Calling" line is paired
                    // with a "Completed" line.
                    logDebug(false, proceedingJoinPoint);
                });
    }

    private void logDebug(boolean startMessage, ProceedingJoinPoint proceedingJoinPoint) {
        // The guard avoids building the signature strings when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("{} data service method {}, {}",
                    startMessage ? "Calling" : "Completed",
                    proceedingJoinPoint.getSignature().getName(),
                    proceedingJoinPoint.getSignature().getDeclaringType().getSimpleName());
        }
    }
}
